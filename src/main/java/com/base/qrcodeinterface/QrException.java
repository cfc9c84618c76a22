/*
 * Carries a numeric code beside the message, read through the public code field.
 */
package com.base.qrcodeinterface;

public class QrException extends Exception {
    public final int code;

    public QrException(int code, String message) {
        super(message);
        this.code = code;
    }
}

/*
 * Receives a scan's outcome: the decoded data, or a QrException carrying a code.
 */
package com.base.qrcodeinterface;

public interface IResultCallback<T> {
    void onSuccess(T data);

    void onFailed(QrException e);
}

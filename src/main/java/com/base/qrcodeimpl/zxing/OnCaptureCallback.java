package com.base.qrcodeimpl.zxing;

public interface OnCaptureCallback {
    /**
     * A code was read; true when the result is taken.
     */
    boolean onResultCallback(String result);
}

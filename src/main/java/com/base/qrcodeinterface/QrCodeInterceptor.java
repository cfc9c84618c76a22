package com.base.qrcodeinterface;

/**
 * Lets the caller take over the camera permission flow. A method that returns true has taken it
 * over, and goes on through the handler.
 */
public interface QrCodeInterceptor {
    enum PermissionDeniedReason {
        NEVER_SHOW, USER_DENIED
    }

    interface PermissionHandler {
        void askPermission();

        void toPermissionSystemSetting();

        void quit();
    }

    boolean askPermissionBefore(PermissionHandler handler);

    boolean whenPermissionDenied(PermissionDeniedReason reason, PermissionHandler handler);
}

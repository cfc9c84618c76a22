/*
 * Thin wrappers over the platform permission calls. The check goes against the context. A request
 * or rationale query goes through the fragment, and the request's answer comes back in that
 * fragment's onRequestPermissionsResult with the given request code.
 */
package com.base.qrcodeimpl.zxing.util;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtils {
    public static boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Fragment fragment, String permission, int requestCode) {
        fragment.requestPermissions(new String[]{permission}, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }
}

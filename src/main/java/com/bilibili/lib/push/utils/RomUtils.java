/*
 * Tells the device maker from Build.MANUFACTURER, ignoring case. Each check gives false for a null
 * maker, since the literal is the receiver.
 */
package com.bilibili.lib.push.utils;

import android.os.Build;

public final class RomUtils {

    public static boolean isOppoRom() {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isOnePlusRom() {
        return "oneplus".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isRealmeRom() {
        return "realme".equalsIgnoreCase(Build.MANUFACTURER);
    }
}

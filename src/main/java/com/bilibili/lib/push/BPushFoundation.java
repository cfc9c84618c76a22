/*
 * Keeps the Application that BPush.setup stores and derives the package name and version code from
 * it. Before setup, getApp returns null and the other two throw.
 */
package com.bilibili.lib.push;

import android.app.Application;
import android.content.pm.PackageManager;

/**
 * The app the library runs in.
 */
public final class BPushFoundation {

    static Application sApp;

    public static Application getApp() {
        return sApp;
    }

    public static String getMobiApp() {
        return sApp.getPackageName();
    }

    public static int getVersionCode() {
        try {
            return sApp.getPackageManager().getPackageInfo(sApp.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}

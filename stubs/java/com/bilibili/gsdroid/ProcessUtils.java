/*
 * Stand-in for gsdroid's process helper, outside code that no registry serves: a small working
 * replacement.
 */
package com.bilibili.gsdroid;

import android.app.Application;

public final class ProcessUtils {

    public static String myProcName() {
        return Application.getProcessName();
    }

    // the app's other processes are named "<package>:<name>"
    public static boolean isMainProcess() {
        String name = myProcName();
        return name != null && !name.contains(":");
    }
}

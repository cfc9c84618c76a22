/*
 * Forwards to android.util.Log, prefixing every tag with "BPush.", so the tag "BPushReportHelper"
 * logs as "BPush.BPushReportHelper".
 */
package com.bilibili.lib.push;

import android.util.Log;

final class BPushLog {

    private static final String PREFIX = "BPush.";

    static void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }
}

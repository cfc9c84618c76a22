/*
 * Writes error messages to the Android log under the fixed tag ObraTix.
 */
package com.obratix.android.uo.utils;

import android.util.Log;

public final class LogUtils {
	private static final String TAG = "ObraTix";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}

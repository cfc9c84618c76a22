package com.obratix.android.uo.utils;

import android.util.Log;

import java.util.Map;

/**
 * Tracks the channel's steps (init, login, pay) in the log.
 */
public final class UOTrackUtil {
	private static final String TAG = "UOTrack";

	public static void trackChannelEvent(String event, Map<String, String> params) {
		Log.i(TAG, event + (params == null ? "" : " " + params));
	}
}

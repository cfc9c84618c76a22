package com.obratix.android.uo;

public final class Constants {
	// the channel SDK in use, set by the channel implementation at init
	public static String CHANNEL_SDK_TYPE;
}

/*
 * Loads the game's settings from the manifest meta-data into one shared instance on the first call
 * to load. getInstance returns null until then.
 */
package com.obratix.android.uo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The game's settings, read once from the manifest meta-data.
 */
public class BSGameInfo {
	private static BSGameInfo instance;

	public String appId;
	public String appName;
	public String channelAppId;
	public String channelId;
	// the game server: open ids, orders, order history and account closing
	public String serverUrl;
	private boolean landScape;

	public static BSGameInfo getInstance() {
		return instance;
	}

	public static void load(Context context) {
		// Later calls keep the first result, so the meta-data is read only once.
		if (instance != null)
			return;
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			BSGameInfo info = new BSGameInfo();
			// Bundle.getString gives null for a missing key or a non-string value, such as
			// meta-data written as a number. getBoolean gives false for a missing key.
			info.appId = meta.getString("uo_app_id");
			info.appName = meta.getString("uo_app_name");
			info.channelAppId = meta.getString("uo_channel_app_id");
			info.channelId = meta.getString("uo_channel_id");
			info.serverUrl = meta.getString("uo_server_url");
			info.landScape = meta.getBoolean("uo_landscape");
			// The instance is published only after every field is read, so a failed load leaves it
			// null.
			instance = info;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isLandScape() {
		return landScape;
	}
}

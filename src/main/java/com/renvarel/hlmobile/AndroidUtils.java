package com.renvarel.hlmobile;

import android.app.Activity;
import android.os.Handler;

import java.io.File;

/**
 * Shared state between the activity, the native engine and the Java bridges.
 */
public class AndroidUtils
{
	// the running game activity, set by the launcher activity
	public static Activity appActivity;

	// the game thread's handler, set by the launcher activity once its game thread runs
	public static Handler gameHandler;

	/**
	 * Native callbacks run on the game thread, never on the caller's or the UI thread.
	 */
	public static void runOnGameThread(Runnable runnable)
	{
		gameHandler.post(runnable);
	}

	/**
	 * Resolves a path inside the app-specific storage.
	 */
	public static String getAppSpecificFilePath(String path)
	{
		File root = appActivity.getExternalFilesDir(null);
		if( root == null )
		{
			root = appActivity.getFilesDir();
		}
		return new File(root, path).getAbsolutePath();
	}
}

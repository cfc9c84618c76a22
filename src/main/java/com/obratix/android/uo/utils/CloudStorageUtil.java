/*
 * Lists the files of a save folder and shows their names and sizes in a dialog, then reports
 * success to the listener. An unreadable folder is reported as error -301 and shows no dialog.
 */
package com.obratix.android.uo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.obratix.android.uo.ObraTixError;
import com.obratix.android.uo.callback.CallbackListener;

import java.io.File;
import java.util.Arrays;

/**
 * The archive manager: lists the saves of a game folder.
 */
public class CloudStorageUtil {
	private static final CloudStorageUtil instance = new CloudStorageUtil();

	public static CloudStorageUtil getInstance() {
		return instance;
	}

	public void openArchiveManager(final Activity activity, String folder, final String gameKey, long time,
			final CallbackListener listener) {
		// listFiles gives null when the path is not a directory or cannot be read, but an empty
		// array for an empty folder, which still opens an empty dialog.
		final File[] saves = new File(folder).listFiles();
		if (saves == null) {
			listener.onFailed(new ObraTixError(-301, "存档目录无法读取：" + folder));
			return;
		}
		// File's natural order compares path names lexically, so "save10" sorts before "save2".
		Arrays.sort(saves);
		final String[] names = new String[saves.length];
		for (int i = 0; i < saves.length; i++) {
			// A 2048-byte file named save1 is shown as "save1 (2048 B)".
			names[i] = saves[i].getName() + " (" + saves[i].length() + " B)";
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setTitle("云存档 " + gameKey).setItems(names, null)
						.setPositiveButton("关闭", null).show();
				// Success is reported as soon as the dialog is shown, not when the user closes it,
				// and the bundle is empty.
				listener.onSuccess(new Bundle());
			}
		});
	}
}

/*
 * Supplies the id of the library's default notification channel, creating the channel first where
 * the platform has channels.
 */
package com.bilibili.lib.push.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class NotificationHelper {

    private static final String DEFAULT_CHANNEL_ID = "bpush_default";

    /**
     * Creates the default channel on SDK 26+ and gives its id.
     */
    public static String getDefaultChannelId(Context context, String name, String description) {
        // Below SDK 26 there are no channels and the id is returned anyway. Creating a channel
        // whose id already exists adds no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return DEFAULT_CHANNEL_ID;
    }
}

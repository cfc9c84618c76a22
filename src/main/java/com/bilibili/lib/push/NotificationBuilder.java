package com.bilibili.lib.push;

import android.content.Context;

import com.bilibili.lib.push.entity.NotificationEntity;

/**
 * Posts a push message as a notification.
 */
public interface NotificationBuilder {

    void build(Context context, NotificationEntity notification);
}

package com.bilibili.lib.push;

import android.content.Context;

/**
 * The caller's behaviour on push events.
 */
public interface IPushBehavior {

    /**
     * 用户点击了推送通知
     */
    void onNotificationMessageClicked(Context context, BPushNotifyClickMessage message);
}

/*
 * Value object handed to the business layer when a notification is clicked, carrying the jump
 * scheme, the send (task) id and whether the app was in the foreground. A message counts as valid
 * only when its scheme is non-empty.
 */
package com.bilibili.lib.push;

import android.text.TextUtils;

/**
 * 推送点击后，绑定到intent内的数据，使用其中的scheme进行无缝跳转
 */
public class BPushNotifyClickMessage {

    private String mScheme; //scheme
    private String mTasId; //发送编号
    private boolean isForeground; //是否是前台消息

    BPushNotifyClickMessage(String scheme, String tasId, boolean isForeground) {
        this.mScheme = scheme;
        this.mTasId = tasId;
        this.isForeground = isForeground;
    }

    /**
     * 获取scheme
     */
    public String getScheme() {
        return mScheme;
    }

    /**
     * 获取发送编号
     */
    public String getTasId() {
        return mTasId;
    }

    /**
     * 判断是否是有效的消息
     */
    public boolean isValidNotifyClickMessage() {
        return !TextUtils.isEmpty(mScheme);
    }

    /**
     * 是否是前台消息
     *
     * @return true is foreground
     */
    public boolean isForeground() {
        return isForeground;
    }


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BPushNotifyClickMessage)) {
            return false;
        }
        final BPushNotifyClickMessage message = (BPushNotifyClickMessage) obj;
        // The scheme is compared null-safely, but mTasId is dereferenced directly, so this
        // object's task id must be non-null; the click path in BPushManager supplies "-1" for
        // empty ids.
        return ((mScheme == null && message.mScheme == null)
                || (mScheme != null && mScheme.equals(message.mScheme)))
                && mTasId.equals(message.mTasId)
                && isForeground == message.isForeground;
    }
}

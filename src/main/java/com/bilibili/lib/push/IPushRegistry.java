package com.bilibili.lib.push;

import android.content.Context;

/**
 * A push service the library registers with.
 */
public interface IPushRegistry {

    void init();

    void registerPushService(Context context);

    void unregisterPushService(Context context);

    /**
     * 绑定用户与推送 token
     */
    void registerUserToken(Context context);

    void unregisterUserToken(Context context);

    String getToken(Context context);

    int getPushType();
}

/*
 * Stands in as an IPushRegistry that does nothing: every register and unregister call returns at
 * once, the token is an empty string and the push type is 0. RegistryManager.createPushRegistry
 * hands it out when it is given no registry.
 */
package com.bilibili.lib.push;

import android.content.Context;

/**
 * The placeholder before push is enabled: registers nothing and has no token.
 */
final class EmptyPushRegistry implements IPushRegistry {

    @Override
    public void init() {
    }

    @Override
    public void registerPushService(Context context) {
    }

    @Override
    public void unregisterPushService(Context context) {
    }

    @Override
    public void registerUserToken(Context context) {
    }

    @Override
    public void unregisterUserToken(Context context) {
    }

    @Override
    public String getToken(Context context) {
        return "";
    }

    @Override
    public int getPushType() {
        return 0;
    }
}

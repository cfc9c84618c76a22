package com.bilibili.lib.push;

import android.content.Context;

/**
 * Picks the push registry to use, and the default one to degrade to.
 */
public interface IPushSwitchStrategy {

    IPushRegistry switchPushType(Context context);

    IPushRegistry getDefaultType();
}

package com.bilibili.lib.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Gives the caller's switch strategy and the registries it picks to BPushManager.
 */
final class RegistryManager {

    static IPushSwitchStrategy getPushSwitchStrategy() {
        return BPush.getPushConfig().getPushSwitchStrategy();
    }

    static IPushRegistry createPushRegistry(BPushManager manager, IPushRegistry registry) {
        if (registry == null) {
            return new EmptyPushRegistry();
        }
        if (registry instanceof HuaweiNewPushRegistry) {
            ((HuaweiNewPushRegistry) registry).mManager = manager;
        }
        return registry;
    }

    /**
     * Turns off the HMS service when HMS is not in use. Until a token has arrived, the default
     * registry's service stays on, since push may still degrade to it.
     */
    static void disablePushWithoutRegistered(Context context, IPushRegistry current, IPushRegistry defaultType, boolean registered) {
        boolean hmsInUse = current instanceof HuaweiNewPushRegistry || (!registered && defaultType instanceof HuaweiNewPushRegistry);
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, HmsPushService.class),
                hmsInUse ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}

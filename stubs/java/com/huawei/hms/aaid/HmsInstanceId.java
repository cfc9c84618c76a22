/*
 * Stand-in for the device's HMS push service, which can't run here: the token source. It hands
 * out one token for each app and push app id, and refuses without an app id.
 */
package com.huawei.hms.aaid;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class HmsInstanceId {

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("missing HMS app id");
        }
        return "hms-" + UUID.nameUUIDFromBytes((context.getPackageName() + "/" + appId + "/" + scope).getBytes(StandardCharsets.UTF_8));
    }
}

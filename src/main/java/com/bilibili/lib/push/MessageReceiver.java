/*
 * Carries a notification click back into the push manager. createClickEvent packs the task id,
 * scheme and extra into an explicit intent aimed at this receiver, and onReceive reads the same
 * three keys back into a ClickInfo.
 */
package com.bilibili.lib.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Receives the click on a notification posted by the library.
 */
public class MessageReceiver extends BroadcastReceiver {

    static final String ACTION_CLICK = "com.bilibili.lib.push.action.NOTIFICATION_CLICK";

    static Intent createClickEvent(Context context, Map<String, String> data) {
        Intent intent = new Intent(context, MessageReceiver.class);
        intent.setAction(ACTION_CLICK);
        // A key missing from data is stored as a null extra, which onReceive reads back as null.
        intent.putExtra("task_id", data.get("task_id"));
        intent.putExtra("scheme", data.get("scheme"));
        intent.putExtra("extra", data.get("extra"));
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored.
        if (!ACTION_CLICK.equals(intent.getAction())) return;
        ClickInfo clickInfo = new ClickInfo(intent.getStringExtra("task_id"), intent.getStringExtra("scheme"), intent.getStringExtra("extra"));
        BPushManagerServiceProvider.INSTANCE.get().resolveNotificationClicked(context, clickInfo);
    }
}

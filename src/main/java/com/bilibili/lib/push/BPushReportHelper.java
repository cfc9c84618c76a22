/*
 * Each public helper builds an event's own params. send merges them with the common identity
 * fields, turns them into JSON on the calling thread and queues an HTTP POST to the config's
 * report URL on the config's executor. Nothing waits for the reply.
 */
package com.bilibili.lib.push;

import android.content.Context;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the library's reports to the caller's report address, off the calling thread. Each carries
 * the identity of IPushParams and the caller's extra params.
 */
final class BPushReportHelper {

    private static final String TAG = "BPushReportHelper";

    /**
     * 上报app.info事件
     */
    static void reportEventRefreshStatus(Context context, EventInfo info) {
        send(context, "app.info", tokenParams(info));
    }

    /**
     * 上报app.wake事件
     */
    static void reportEventForeground(Context context, EventInfo info) {
        send(context, "app.wake", tokenParams(info));
    }

    static void reportPushClick(Context context, int type, String taskId, String token, String extra) {
        Map<String, String> params = tokenParams(new EventInfo(token, type));
        params.put("task_id", taskId);
        // A null extra is sent as an empty string, so the key is always present.
        params.put("extra", extra == null ? "" : extra);
        send(context, "push.click", params);
    }

    static void reportUserToken(Context context, EventInfo info, boolean isLogin) {
        Map<String, String> params = tokenParams(info);
        params.put("access_key", BPush.getPushConfig().getPushParams().getUserAccessKey(context));
        // One helper serves both login and logout; only the event name differs.
        send(context, isLogin ? "user.token.register" : "user.token.unregister", params);
    }

    private static Map<String, String> tokenParams(EventInfo info) {
        Map<String, String> params = new HashMap<>();
        params.put("token", info.token);
        params.put("push_type", String.valueOf(info.pushType));
        return params;
    }

    static void send(Context context, String event, Map<String, String> eventParams) {
        final IPushParams pushParams = BPush.getPushConfig().getPushParams();
        // Copied, so the caller's map is neither changed nor required to be mutable. The common
        // fields are put after the copy, so an event param with the same key, such as uid, is
        // overwritten.
        final Map<String, String> params = new HashMap<>(eventParams);
        params.put("event", event);
        params.put("buvid", pushParams.getBuvid());
        params.put("app_key", pushParams.getAppKey());
        params.put("mobi_app", pushParams.getMobiApp());
        params.put("version", String.valueOf(pushParams.getVersionCode()));
        params.put("uid", pushParams.getUserId(context));
        // Runs last, so the caller's extra params can add keys or override any of the above, as
        // PushExample's channel=example does.
        pushParams.collocateExtraReportParams(params);
        // Serialised here, so every IPushParams call happens on the caller's thread and the worker
        // only does the network I/O.
        final String body = new JSONObject(params).toString();
        BPush.getPushConfig().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The URL is read from the current config when the task runs, not when it is
                    // queued.
                    HttpURLConnection connection = (HttpURLConnection) new URL(BPush.getPushConfig().getReportUrl()).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    // getResponseCode makes the request complete. The code is only logged, and
                    // every status is treated alike.
                    BPushLog.d(TAG, "report " + params.get("event") + ": " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    BPushLog.w(TAG, "report " + params.get("event") + " failed: " + e);
                }
            }
        });
    }
}

/*
 * Huawei HMS message service that only acts on new tokens: each non-empty token is handed, on the
 * main thread, to the current registry if that registry is a HuaweiNewPushRegistry. Message and
 * send callbacks do nothing, and token errors go to the base class.
 */
package com.bilibili.lib.push;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

/**
 * 华为推送服务，此接口用于收消息，但是暂时木有实现相关信息。
 */
public class HmsPushService extends HmsMessageService {
    private static final String TAG = "PushDemoLog";
    private Handler handler;

    public HmsPushService() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onNewToken(String s) {
        BPushLog.i(TAG, "onToken called");
        // The token is applied on the main looper, not on the thread the service callback arrives
        // on.
        handler.post(() -> {
            try {
                IPushRegistry pushRegistry = BPushManagerServiceProvider.INSTANCE.get().getPushRegistry();
                // A token is dropped if the active registry is another type, for example after
                // falling back to the default push channel; any error is swallowed.
                if(!TextUtils.isEmpty(s) && pushRegistry instanceof HuaweiNewPushRegistry) {
                    ((HuaweiNewPushRegistry) pushRegistry).setToken(BPushFoundation.getApp(), s);
                }
            } catch (Throwable t) {
                //do nothing
            }
        });
    }

    @Override
    public void onTokenError(Exception e) {
        super.onTokenError(e);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public void onMessageSent(String msgId) {

    }

    @Override
    public void onSendError(String msgId, Exception exception) {

    }
}

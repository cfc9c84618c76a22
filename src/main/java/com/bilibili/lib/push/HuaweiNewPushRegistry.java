/*
 * Gets a push token from HMS on the push executor and reports it with push type 2 when the user
 * token is bound or unbound. A new token is stored before the manager is told of success, so
 * getToken already returns it by then. mManager must be set, as RegistryManager.createPushRegistry
 * does, before registerPushService runs.
 */
package com.bilibili.lib.push;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.aaid.HmsInstanceId;

/**
 * 华为推送(HMS)：token 由 HMS 给出，也可由 HmsPushService.onNewToken 送达
 */
public final class HuaweiNewPushRegistry implements IPushRegistry {

    private static final String TAG = "HuaweiNewPushRegistry";
    private static final int PUSH_TYPE = 2;

    /**
     * An empty string means no token yet; it is volatile because the executor thread writes it
     * while other threads read it.
     */
    private volatile String mToken = "";
    BPushManager mManager;

    @Override
    public void init() {
    }

    @Override
    public void registerPushService(final Context context) {
        BPush.getPushConfig().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = HmsInstanceId.getInstance(context).getToken(BPush.getPushConfig().getPushParams().getPushAppId(), "HCM");
                    // An empty or null answer is not stored and the manager is not told, so the
                    // token stays empty.
                    if (!TextUtils.isEmpty(token)) {
                        setToken(context, token);
                    }
                } catch (Exception e) {
                    // HMS can't give a token here: fall back to the default push
                    BPushLog.e(TAG, "getToken failed: " + e);
                    mManager.degradeToDefaultPush();
                }
            }
        });
    }

    @Override
    public void unregisterPushService(Context context) {
        // Clears only the token held here; no call is made to HMS.
        mToken = "";
    }

    @Override
    public void registerUserToken(Context context) {
        // Reports whatever token is held, which is an empty one if none has arrived yet.
        BPushReportHelper.reportUserToken(context, new EventInfo(mToken, PUSH_TYPE), true);
    }

    @Override
    public void unregisterUserToken(Context context) {
        BPushReportHelper.reportUserToken(context, new EventInfo(mToken, PUSH_TYPE), false);
    }

    @Override
    public String getToken(Context context) {
        return mToken;
    }

    @Override
    public int getPushType() {
        return PUSH_TYPE;
    }

    void setToken(Context context, String token) {
        mToken = token;
        BPushLog.i(TAG, "token registered");
        mManager.onPushTokenRegisterSuccess();
    }
}

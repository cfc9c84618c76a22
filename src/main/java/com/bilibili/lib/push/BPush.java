/*
 * setup must run before anything else. It stores the config, records the app for BPushFoundation,
 * registers lifecycle tracking and installs the BPushManager that every later call fetches from
 * the provider. Before setup, the provider throws IllegalStateException and getPushConfig returns
 * null.
 */
package com.bilibili.lib.push;

import android.app.Application;

import com.bilibili.lib.push.utils.ApplicationLifecycleHelper;

/**
 * The push library's entry: the caller sets it up once, then starts push and reports through it.
 */
public final class BPush {

    private static BPushConfig sPushConfig;

    /**
     * 初始化推送库：参数、点击行为、推送策略与上报地址都在 config 里
     */
    public static void setup(Application app, BPushConfig config) {
        sPushConfig = config;
        BPushFoundation.sApp = app;
        ApplicationLifecycleHelper.register(app);
        // A repeated setup replaces both the manager and the config.
        BPushManagerServiceProvider.INSTANCE.set(new BPushManager(app, config.getPushBehavior()));
    }

    public static BPushConfig getPushConfig() {
        return sPushConfig;
    }

    /**
     * 开启推送；IPushParams 关闭推送时不做处理
     */
    public static void enablePushService() {
        if (sPushConfig.getPushParams().isEnable()) {
            BPushManagerServiceProvider.INSTANCE.get().enablePushService();
        }
    }

    /**
     * 用户登录(true)或登出(false)后调用
     */
    public static void updateUserInfo(boolean isLogin) {
        BPushManagerServiceProvider.INSTANCE.get().updateUserInfo(isLogin);
    }

    public static void reportEventRefreshStatus() {
        BPushManagerServiceProvider.INSTANCE.get().reportEventRefreshStatus();
    }

    public static void reportEventForeground() {
        BPushManagerServiceProvider.INSTANCE.get().reportEventForeground();
    }

    /**
     * 清除桌面角标
     */
    public static void clearBadge() {
        // Uses the app recorded by setup, so this also needs setup to have run first.
        RedDotHelper.clearRedDot(BPushFoundation.getApp());
    }
}

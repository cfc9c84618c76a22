/*
 * Holds the four constructor values unchanged, plus an optional start activity name that is set by
 * chaining setStartActivityName after construction. Each config owns one single-thread scheduled
 * executor, on which BPushReportHelper sends every report, so reports go out one at a time in the
 * order they were queued.
 */
package com.bilibili.lib.push;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * What the caller hands the library: its params, its behaviour on a click, the strategy that
 * picks the registry, and the address its reports go to.
 */
public final class BPushConfig {

    private final IPushParams pushParams;
    private final IPushBehavior pushBehavior;
    private final IPushSwitchStrategy pushSwitchStrategy;
    private final String reportUrl;
    /**
     * Created together with the config, so a second config brings a second sending thread.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private String startActivityName;

    public BPushConfig(IPushParams pushParams, IPushBehavior pushBehavior, IPushSwitchStrategy pushSwitchStrategy, String reportUrl) {
        this.pushParams = pushParams;
        this.pushBehavior = pushBehavior;
        this.pushSwitchStrategy = pushSwitchStrategy;
        this.reportUrl = reportUrl;
    }

    /**
     * 启动页的类名，用于设置桌面角标
     */
    public BPushConfig setStartActivityName(String startActivityName) {
        this.startActivityName = startActivityName;
        return this;
    }

    public IPushParams getPushParams() {
        return pushParams;
    }

    public IPushBehavior getPushBehavior() {
        return pushBehavior;
    }

    public IPushSwitchStrategy getPushSwitchStrategy() {
        return pushSwitchStrategy;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public String getStartActivityName() {
        return startActivityName;
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    /**
     * These are fixed values: downgrade is always allowed, and the notification channel text and
     * icon are constants. The icon is a platform drawable, so it resolves in any app.
     */
    public boolean enableDowngrade() {
        return true;
    }

    public String getNotificationChannelName() {
        return "推送通知";
    }

    public String getNotificationChannelDescription() {
        return "应用的推送消息";
    }

    public int getNotificationIconResId() {
        return android.R.drawable.stat_notify_chat;
    }
}

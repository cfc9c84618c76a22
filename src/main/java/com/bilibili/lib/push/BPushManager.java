/*
 * Holds the push channel currently in use, which starts as an EmptyPushRegistry placeholder until
 * enablePushService asks the switch strategy for a real registry, initialises it and registers it.
 * After registering, a single 60-second check on the main looper falls back to the strategy's
 * default registry if no token has arrived and the network is active. The report and click paths
 * read the token and push type through getPushRegistry. Most methods are synchronized on the
 * manager because they share and may swap mPushRegistry.
 */
package com.bilibili.lib.push;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bilibili.lib.push.utils.ApplicationLifecycleHelper;
import com.bilibili.lib.push.utils.NotificationHelper;

import java.util.concurrent.TimeUnit;

final class BPushManager {

    private static final String TAG = "BPushManager";
    private final Application mContext;

    /**
     * 是否已经安排了自动降级检测
     */
    private volatile boolean isPushAutoDegrading = false;
    /**
     * Set by enablePushService; lets getPushRegistry start the service again if the registry is
     * somehow still the placeholder after a start.
     */
    private boolean isDoneStart = false;

    private final IPushBehavior mPushBehavior; //用于提供接口，提供业务层推送服务
    private IPushRegistry mPushRegistry; //用于注册第三方推送服务
    /**
     * Only ever incremented, by the scheduled retries in reportEventForeground; once it is above 3
     * that method returns at once.
     */
    private int retryCount = 0;


    BPushManager(Application context, IPushBehavior pushBehavior) {
        this.mContext = context;
        this.mPushBehavior = pushBehavior;
        this.mPushRegistry = new EmptyPushRegistry(); //初始化一个默认的注册方式
    }

    /**
     * 启动推送服务
     */
    synchronized void enablePushService() {
        isDoneStart = true;
        final IPushSwitchStrategy strategy = RegistryManager.getPushSwitchStrategy();
        // Only the placeholder is replaced, so a repeated call keeps the registry already chosen
        // and just registers it again.
        if (mPushRegistry instanceof EmptyPushRegistry) { //之前是默认的注册方式，需要初始化一个注册方式
            mPushRegistry = RegistryManager.createPushRegistry(this, strategy.switchPushType(mContext));
        }
        // Passes false here, while onPushTokenRegisterSuccess passes true once a token has
        // arrived.
        RegistryManager.disablePushWithoutRegistered(mContext, mPushRegistry, strategy.getDefaultType(), false);
        mPushRegistry.init();
        mPushRegistry.registerPushService(mContext);
        //启动监测是否启动成功
        scheduleVerifyRegisterStatus();
        BPushLog.d(TAG, "enablePushService() done");
    }

    /**
     * 更新用户信息
     */
    synchronized void updateUserInfo(boolean isRegister) {
        if (isRegister) {
            mPushRegistry.registerUserToken(mContext);
        } else {
            mPushRegistry.unregisterUserToken(mContext);
        }
        BPushLog.d(TAG, "updateUserInfo() done");
    }

    /**
     * 上报app.info事件
     */
    synchronized void reportEventRefreshStatus() {
        final IPushRegistry registry = getPushRegistry();
        BPushReportHelper.reportEventRefreshStatus(mContext, new EventInfo(registry.getToken(mContext), registry.getPushType()));
        BPushLog.d(TAG, "reportEventRefreshStatus() done");
    }


    /**
     * 上报app.wake上报事件
     */
    synchronized void reportEventForeground() {
        // With no token, each retry runs about one second after the last and increments the
        // counter after its call, so the chain stops once the counter passes 3.
        if (retryCount > 3) return;
        final IPushRegistry registry = getPushRegistry();
        if (!TextUtils.isEmpty(registry.getToken(mContext))) {
            BPushReportHelper.reportEventForeground(mContext, new EventInfo(registry.getToken(mContext), registry.getPushType()));
        } else {
            // The token is still empty, so the report is retried later on the config's executor
            // instead of being sent without one.
            BPush.getPushConfig().getExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    reportEventForeground();
                    retryCount++;
                }
            }, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * 尝试降级到默认推送方案，此方法一般会在失败调用，所有是怀疑当前推送方案有问题
     */
    synchronized void degradeToDefaultPush() {
        IPushRegistry defaultPush = RegistryManager.getPushSwitchStrategy().getDefaultType();
        // Keeps the current registry when there is no default, when it already is the default
        // type, or when the config disables downgrading.
        if (defaultPush == null || defaultPush.getPushType() == mPushRegistry.getPushType() || !BPush.getPushConfig().enableDowngrade()) return;
        // The old channel is unregistered before the field is swapped, because afterwards nothing
        // here refers to it.
        mPushRegistry.unregisterPushService(mContext);
        mPushRegistry = RegistryManager.createPushRegistry(this, defaultPush);
        mPushRegistry.init();
        mPushRegistry.registerPushService(mContext);
        BPushLog.w(TAG, "degradeToDefaultPush");
    }

    synchronized IPushRegistry getPushRegistry() {
        // Lazily recovers a started manager whose registry is still the placeholder, so callers
        // get a real registry.
        if ((mPushRegistry instanceof EmptyPushRegistry) && isDoneStart) {
            enablePushService();
        }
        return mPushRegistry;
    }

    /**
     * <p>
     * 检测策略：在注册完,经过 60s，判定是否获取到push id。
     * <p>
     * 1、如果获取到push id则认为注册成功
     * 2、如果没有获获取到，那么判断当前网络是否可用
     * 3、如果网络可用，尝试降级到默认推送方案
     */
    private synchronized void scheduleVerifyRegisterStatus() {
        final IPushSwitchStrategy switchStrategy = RegistryManager.getPushSwitchStrategy();
        final IPushRegistry defaultPushType = switchStrategy.getDefaultType();
        // The flag is never cleared, so at most one check is scheduled per manager; a placeholder,
        // a missing default or a registry that already is the default needs no check.
        if (isPushAutoDegrading
                || mPushRegistry instanceof EmptyPushRegistry
                || defaultPushType == null
                || mPushRegistry.getPushType() == defaultPushType.getPushType()) {
            return;
        }
        isPushAutoDegrading = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread 60 000 ms later and reads whichever registry is current
                // then; the network test keeps an offline device from being downgraded for lacking
                // a token.
                if (TextUtils.isEmpty(mPushRegistry.getToken(mContext)) && Utils.isActiveNetwork(mContext)) {
                    BPushLog.e(TAG, "auto degrade to default push type");
                    degradeToDefaultPush();
                } else {
                    BPushLog.w(TAG, "has been register success");
                }
            }
        }, 60 * 1000);
    }

    Context getContext() {
        return mContext;
    }

    /**
     * Should report to server while the user clicks the push message.
     */
    void resolveNotificationClicked(Context context, ClickInfo clickInfo) {
        // An empty task id becomes "-1", so both the click report and the business callback get a
        // non-empty id.
        if (TextUtils.isEmpty(clickInfo.mTasId)) clickInfo.mTasId = "-1";
        final IPushRegistry registry = getPushRegistry();
        BPushReportHelper.reportPushClick(context,
                registry.getPushType(),
                clickInfo.mTasId,
                registry.getToken(context),
                clickInfo.mExtra);

        //clear the badge if is supported.
        BPush.clearBadge();

        // The foreground flag is taken at click time and handed to the business layer with the
        // scheme and task id.
        mPushBehavior.onNotificationMessageClicked(context, new BPushNotifyClickMessage(clickInfo.mContent, clickInfo.mTasId, ApplicationLifecycleHelper.isForegrounding()));
        BPushLog.d(TAG, "resolveNotificationClicked() done");
    }

    /**
     * 当推送注册成功后走这个方法
     */
    void onPushTokenRegisterSuccess() {
        // Called once a token exists; unlike the start path it passes true.
        RegistryManager.disablePushWithoutRegistered(mContext, mPushRegistry, RegistryManager.getPushSwitchStrategy().getDefaultType(), true);
    }

    BPushConfig getPushConfig() {
        return BPush.getPushConfig();
    }

    String getDefaultChannelId() {
        final String channelName = BPush.getPushConfig().getNotificationChannelName();
        final String channelDescription = BPush.getPushConfig().getNotificationChannelDescription();
        // Channel name and description come from the push config each time this is called.
        return NotificationHelper.getDefaultChannelId(
                mContext,
                channelName,
                channelDescription
        );
    }
}

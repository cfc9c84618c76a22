/*
 * Counts started activities through lifecycle callbacks registered once per Application, and
 * treats the app as in the foreground while that count is above zero.
 */
package com.bilibili.lib.push.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether an activity of the app is started.
 */
public final class ApplicationLifecycleHelper {

    private static int sStarted;
    private static Application sRegistered;

    public static synchronized void register(Application app) {
        // Registering the same Application again does nothing, so its callbacks are not added
        // twice. A different Application resets the count and gets its own callbacks.
        if (sRegistered == app) return;
        sRegistered = app;
        sStarted = 0;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Start and stop callbacks come on the main thread, one each per activity. For
                // example, A started, B started and A stopped leaves a count of 1.
                sStarted++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                sStarted--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static boolean isForegrounding() {
        return sStarted > 0;
    }
}

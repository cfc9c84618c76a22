/*
 * Starts the game activity, creates one background game thread for the whole process, and
 * publishes the activity and the thread's handler through AndroidUtils. Each lifecycle and system
 * callback is then forwarded to the matching static method of ThirdPartySDK. The startup callbacks
 * call super first and the SDK second. Pause, stop and destroy call the SDK first and super last.
 */
package com.renvarel.deadcells.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import com.renvarel.hlmobile.AndroidUtils;

/**
 * The launcher activity: runs the game thread and hands its lifecycle to ThirdPartySDK.
 */
public class DeadCells extends Activity
{
    public static final String LOG_TAG = "DeadCells";

    private static DeadCells instance;
    /**
     * Static and created only while null, so an activity recreated after a rotation or a restart
     * reuses the same thread and handler instead of starting a second game thread.
     */
    private static HandlerThread gameThread;

    public static Context getContext() { return instance; }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Replaced on every onCreate, so getContext returns the latest activity, not the first
        // one.
        instance = this;
        AndroidUtils.appActivity = this;

        // the engine's callbacks are posted to this thread
        if (gameThread == null)
        {
            gameThread = new HandlerThread("GameThread");
            gameThread.start();
            AndroidUtils.gameHandler = new Handler(gameThread.getLooper());
        }

        // Runs after gameHandler is assigned, so the SDK's setup already finds the game thread's
        // handler in place.
        ThirdPartySDK.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() { super.onStart(); ThirdPartySDK.onStart(); }

    @Override
    protected void onRestart() { super.onRestart(); ThirdPartySDK.onRestart(); }

    @Override
    protected void onResume() { super.onResume(); ThirdPartySDK.onResume(); }

    /**
     * The SDK is told before super.onPause, while the activity is still resumed; onStop and
     * onDestroy follow the same order.
     */
    @Override
    protected void onPause() { ThirdPartySDK.onPause(); super.onPause(); }

    @Override
    protected void onStop() { ThirdPartySDK.onStop(); super.onStop(); }

    @Override
    protected void onDestroy() { ThirdPartySDK.onDestroy(); super.onDestroy(); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        ThirdPartySDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        ThirdPartySDK.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        ThirdPartySDK.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        ThirdPartySDK.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ThirdPartySDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so the back key does not finish the activity by
        // default; whatever happens on back is left entirely to ThirdPartySDK.
        ThirdPartySDK.onBackPressed();
    }
}

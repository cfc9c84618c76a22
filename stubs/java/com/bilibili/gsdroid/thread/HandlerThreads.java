/*
 * Stand-in for gsdroid's shared handler threads, outside code that no registry serves: a small
 * working replacement. Thread 0 is the main thread; each other number is a background thread of
 * its own, started when first used.
 */
package com.bilibili.gsdroid.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class HandlerThreads {

    private static final Map<Integer, Handler> handlers = new HashMap<>();

    private static synchronized Handler getHandler(int thread) {
        Handler handler = handlers.get(thread);
        if (handler == null) {
            Looper looper;
            if (thread == 0) {
                looper = Looper.getMainLooper();
            } else {
                HandlerThread handlerThread = new HandlerThread("HandlerThreads-" + thread);
                handlerThread.start();
                looper = handlerThread.getLooper();
            }
            handler = new Handler(looper);
            handlers.put(thread, handler);
        }
        return handler;
    }

    public static void postDelayed(int thread, Runnable runnable, long delayMillis) {
        getHandler(thread).postDelayed(runnable, delayMillis);
    }
}

package com.vivo.push;

import android.os.Handler;
import android.os.Looper;

public final class m
{
    /**
     * Posts to the main thread.
     */
    public static void b(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

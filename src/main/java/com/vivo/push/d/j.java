/*
 * Carries one alias result from h to the app's onSetAlias once m.b posts it to the main thread.
 * With no callback set through z.a, nothing is delivered.
 */
package com.vivo.push.d;

import java.util.List;

/**
 * Hands an alias result to the app's callback.
 */
final class j implements Runnable
{
    private final z a;
    private final int b;
    private final List<String> c;
    private final List<String> d;
    private final String e;

    j(z handler, int code, List<String> successAliases, List<String> failedAliases, String requestId)
    {
        this.a = handler;
        this.b = code;
        this.c = successAliases;
        this.d = failedAliases;
        this.e = requestId;
    }

    @Override
    public final void run()
    {
        // Read at run time, like the tag task, so the callback in place when the main thread runs
        // this task is the one used.
        if (a.c != null)
            a.c.onSetAlias(b, c, d, e);
    }
}

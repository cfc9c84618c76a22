/*
 * Carries one tag result from h to the app's onSetTags once m.b posts it to the main thread. If no
 * callback was set through z.a, the result is dropped.
 */
package com.vivo.push.d;

import java.util.List;

/**
 * Hands a tag result to the app's callback.
 */
final class i implements Runnable
{
    private final z a;
    private final int b;
    private final List<String> c;
    private final List<String> d;
    private final String e;

    i(z handler, int code, List<String> successTags, List<String> failedTags, String requestId)
    {
        this.a = handler;
        this.b = code;
        this.c = successTags;
        this.d = failedTags;
        this.e = requestId;
    }

    @Override
    public final void run()
    {
        // The callback is read when the task runs, not when it is built, so a callback set after
        // posting still receives the result.
        if (a.c != null)
            a.c.onSetTags(b, c, d, e);
    }
}

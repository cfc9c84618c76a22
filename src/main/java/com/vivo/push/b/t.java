/*
 * Holds one tag or alias result under command code 2. Its getters give the handler that splits
 * entries by prefix the result code (h), the request id (g), the successes (d) and the failures
 * (e). Either list may be null, and the handler checks for that.
 */
package com.vivo.push.b;

import java.util.List;

/**
 * The result of a tag or alias request (command 2): entries are "tag/..." or "ali/...".
 */
public final class t extends com.vivo.push.o
{
    private final int a;
    private final String c;
    private final List<String> d;
    private final List<String> e;

    public t(int resultCode, String requestId, List<String> successes, List<String> failures)
    {
        super(2);
        this.a = resultCode;
        this.c = requestId;
        this.d = successes;
        this.e = failures;
    }

    public final List<String> d()
    {
        return d;
    }

    public final List<String> e()
    {
        return e;
    }

    public final String g()
    {
        return c;
    }

    public final int h()
    {
        return a;
    }
}

package com.vivo.push;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the tags and aliases set for the app, and the result code of each completed request.
 */
public final class e
{
    private static final e a = new e();

    public final Set<String> b = new LinkedHashSet<>();
    public final Set<String> c = new LinkedHashSet<>();
    public final Map<String, Integer> d = new HashMap<>();

    public static e a()
    {
        return a;
    }

    public synchronized void b(List<String> tags)
    {
        b.addAll(tags);
    }

    public synchronized void c(List<String> aliases)
    {
        c.addAll(aliases);
    }

    public synchronized void a(String requestId, int code)
    {
        d.put(requestId, code);
    }
}

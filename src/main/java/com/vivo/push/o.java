package com.vivo.push;

/**
 * A command from the push service; b() gives its code.
 */
public abstract class o
{
    private final int a;

    public o(int code)
    {
        this.a = code;
    }

    public final int b()
    {
        return a;
    }
}

package com.vivo.push.d;

/**
 * A handler of a command that reports to the app; its results reach the app's callback.
 */
public abstract class z extends com.vivo.push.l
{
    protected com.vivo.push.PushMessageCallback c;

    z(com.vivo.push.o command)
    {
        super(command);
    }

    public final z a(com.vivo.push.PushMessageCallback callback)
    {
        this.c = callback;
        return this;
    }
}

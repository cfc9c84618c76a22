package com.vivo.push;

/**
 * A task made from a command; its caller runs it.
 */
public abstract class l implements Runnable
{
    protected final o b;

    public l(o command)
    {
        this.b = command;
    }

    @Override
    public final void run()
    {
        a(b);
    }

    protected abstract void a(o command);
}

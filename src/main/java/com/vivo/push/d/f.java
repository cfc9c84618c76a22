/*
 * Wraps a command as a task that ignores it.
 */
package com.vivo.push.d;

final class f extends com.vivo.push.l
{
    f(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

/*
 * Wraps a command as a runnable task that does nothing.
 */
package com.vivo.push.d;

final class ah extends com.vivo.push.l
{
    ah(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

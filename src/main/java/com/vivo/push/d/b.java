/*
 * Wraps a command as a task; handling it does nothing.
 */
package com.vivo.push.d;

final class b extends com.vivo.push.l
{
    b(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

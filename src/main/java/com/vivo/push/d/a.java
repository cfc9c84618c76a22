/*
 * Wraps a command as a task whose handling step does nothing.
 */
package com.vivo.push.d;

final class a extends com.vivo.push.l
{
    a(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

/*
 * A callback-holding handler with an empty handling step.
 */
package com.vivo.push.d;

final class p extends z
{
    p(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

/*
 * A callback-holding handler; its handling step is empty, callback unused.
 */
package com.vivo.push.d;

final class d extends z
{
    d(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

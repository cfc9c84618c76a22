/*
 * A callback-holding handler that does nothing when it runs.
 */
package com.vivo.push.d;

final class g extends z
{
    g(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

/*
 * A callback-holding handler; running it does nothing.
 */
package com.vivo.push.d;

final class n extends z
{
    n(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

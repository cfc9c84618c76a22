/*
 * A callback-holding handler; the command is never read.
 */
package com.vivo.push.d;

final class u extends z
{
    u(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

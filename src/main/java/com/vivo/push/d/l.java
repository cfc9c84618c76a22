/*
 * A callback-holding handler that ignores its command when run.
 */
package com.vivo.push.d;

final class l extends z
{
    l(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

/*
 * A callback-holding handler whose run does nothing with the callback.
 */
package com.vivo.push.d;

final class x extends z
{
    x(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

/*
 * A callback-holding handler; running it never reaches the callback.
 */
package com.vivo.push.d;

final class ad extends z
{
    ad(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

/*
 * A callback-holding handler whose handling step is empty.
 */
package com.vivo.push.d;

final class k extends z
{
    k(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

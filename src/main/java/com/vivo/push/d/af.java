/*
 * A callback-holding handler whose handling step does nothing at all.
 */
package com.vivo.push.d;

final class af extends z
{
    af(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

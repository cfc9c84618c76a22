/*
 * A callback-holding handler whose handling step ignores the command.
 */
package com.vivo.push.d;

final class aa extends z
{
    aa(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

/*
 * A plain command task whose handling step is empty.
 */
package com.vivo.push.d;

final class c extends com.vivo.push.l
{
    c(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

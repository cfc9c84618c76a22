/*
 * A command task whose run step leaves the command untouched.
 */
package com.vivo.push.d;

final class ai extends com.vivo.push.l
{
    ai(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

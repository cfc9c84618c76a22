package com.vivo.push.d;

final class f_2 extends com.vivo.push.l
{
    f_2(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

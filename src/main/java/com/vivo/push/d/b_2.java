package com.vivo.push.d;

final class b_2 extends com.vivo.push.l
{
    b_2(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

package com.vivo.push.d;

final class d_2 extends z
{
    d_2(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
    }
}

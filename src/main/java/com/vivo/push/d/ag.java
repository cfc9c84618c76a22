/*
 * Picks a handler for a push command by switching on the integer code from command.b() and passing
 * the command to the chosen constructor. Method a covers codes 0–12, 20, 100, 101 and 2000–2015,
 * and b covers 1–11, 20 and 2016. Codes 1–11 and 20 map to the same classes in both. Any other
 * code yields null.
 */
package com.vivo.push.d;

public final class ag
{
    public static com.vivo.push.l a(com.vivo.push.o command)
    {
        switch (command.b())
        {
        // Code 0 and most of the 2000–2015 range share the same ah handler; 2006 and 2007 are the
        // exceptions.
        case 0:
            return new ah(command);

        case 1:
            return new aa(command);

        case 2:
            return new h(command);

        case 3:
            return new p(command);

        case 4:
            return new r(command);

        case 5:
            return new u(command);

        case 6:
            return new x(command);

        case 7:
            return new n(command);

        case 8:
            return new l(command);

        case 9:
            return new g(command);

        case 10:
            return new d(command);

        case 11:
            return new ad(command);

        case 12:
            return new f(command);

        case 20:
            return new af(command);

        case 100:
            return new b(command);

        case 101:
            return new c(command);

        case 2000:
        case 2001:
        case 2002:
        case 2003:
        case 2004:
        case 2005:
        case 2008:
        case 2009:
        case 2010:
        case 2011:
        case 2012:
        case 2013:
        case 2014:
        case 2015:
            return new ah(command);

        case 2006:
            return new a(command);

        case 2007:
            return new ai(command);

        // An unknown code, for example 13 or 2016, returns null here, so callers must check the
        // result.
        default:
            return null;
        }
    }

    /**
     * Codes 0, 12, 100, 101 and 2000–2015 are absent here, so they return null even though a
     * handles them.
     */
    public static z b(com.vivo.push.o command)
    {
        switch (command.b())
        {
        case 1:
            return new aa(command);

        case 2:
            return new h(command);

        case 3:
            return new p(command);

        case 4:
            return new r(command);

        case 5:
            return new u(command);

        case 6:
            return new x(command);

        case 7:
            return new n(command);

        case 8:
            return new l(command);

        case 9:
            return new g(command);

        case 10:
            return new d(command);

        case 11:
            return new ad(command);

        case 20:
            return new af(command);

        // 2016 is the only code handled solely by this method.
        case 2016:
            return new k(command);

        default:
            return null;
        }
    }
}

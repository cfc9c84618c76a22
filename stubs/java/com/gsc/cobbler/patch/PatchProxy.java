/*
 * Stand-in for the hot-fix framework, outside code that no registry serves: a small working
 * replacement. Each patchable method asks proxy() first; with no redirect installed the call is
 * not supported and the method's own body runs, otherwise the redirect decides.
 */
package com.gsc.cobbler.patch;

import com.base.autopathbase.ChangeQuickRedirect;

public final class PatchProxy {
    public static PatchProxyResult proxy(Object[] args, Object receiver, ChangeQuickRedirect redirect, boolean isStatic,
            int methodNumber, Class[] paramTypes, Class returnType) {
        PatchProxyResult result = new PatchProxyResult();
        if (redirect != null && redirect.isSupport(methodNumber, isStatic ? null : receiver, args)) {
            result.isSupported = true;
            result.result = redirect.accessDispatch(methodNumber, isStatic ? null : receiver, args);
        }
        return result;
    }
}

/*
 * Stand-in for the hot-fix framework: whether a redirect took the call, and its result.
 */
package com.gsc.cobbler.patch;

public class PatchProxyResult {
    public boolean isSupported;
    public Object result;
}

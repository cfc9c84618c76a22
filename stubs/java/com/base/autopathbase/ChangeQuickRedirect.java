/*
 * Stand-in for the hot-fix framework, outside code that no registry serves: a redirect installed
 * in a class's changeQuickRedirect field takes over the methods it supports.
 */
package com.base.autopathbase;

public interface ChangeQuickRedirect {
    boolean isSupport(int methodNumber, Object receiver, Object[] args);

    Object accessDispatch(int methodNumber, Object receiver, Object[] args);
}

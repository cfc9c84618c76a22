package com.renvarel.deadcells.mobile;

/**
 * The ordinal is what native code receives.
 */
enum AuthStatus
{
    LOGIN,
    LOGOUT
}

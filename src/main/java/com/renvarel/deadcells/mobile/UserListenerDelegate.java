/*
 * Forwards each of the SDK's three user events (login success, login failure and logout) unchanged
 * to the matching static method of ThirdPartySDK.
 */
package com.renvarel.deadcells.mobile;

import com.obratix.android.uo.ObraTixError;
import com.obratix.android.uo.callback.UserListener;
import com.obratix.android.uo.model.User;

/**
 * Hands the SDK's user events to ThirdPartySDK.
 */
class UserListenerDelegate implements UserListener
{
    @Override
    public void onLoginSuccess(User user) { ThirdPartySDK.onLoginSuccess(user); }

    @Override
    public void onLoginFailed(ObraTixError error) { ThirdPartySDK.onLoginFailed(error); }

    @Override
    public void onLogout() { ThirdPartySDK.onLogout(); }
}

/*
 * Receives the login result, either the user or an error, and logout events.
 */
package com.obratix.android.uo.callback;

import com.obratix.android.uo.ObraTixError;
import com.obratix.android.uo.model.User;

public interface UserListener {
	void onLoginSuccess(User user);

	void onLoginFailed(ObraTixError error);

	void onLogout();
}

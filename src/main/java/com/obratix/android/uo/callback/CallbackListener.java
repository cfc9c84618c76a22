/*
 * Receives the outcome of an SDK call: a bundle on success, an ObraTixError on failure.
 */
package com.obratix.android.uo.callback;

import android.os.Bundle;

import com.obratix.android.uo.ObraTixError;

public interface CallbackListener {
	void onSuccess(Bundle bundle);

	void onFailed(ObraTixError error);
}

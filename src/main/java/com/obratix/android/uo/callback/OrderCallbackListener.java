/*
 * Receives the order as filled in by the server, or the error that stopped it.
 */
package com.obratix.android.uo.callback;

import com.obratix.android.uo.ObraTixError;
import com.obratix.android.uo.model.OrderModel;

public interface OrderCallbackListener {
	void onSuccess(OrderModel order);

	void onFailed(ObraTixError error);
}

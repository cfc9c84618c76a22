/*
 * Receives one page of history orders, whether more pages exist and the token for the next page,
 * or else an error.
 */
package com.obratix.android.uo.callback;

import com.obratix.android.uo.ObraTixError;
import com.obratix.android.uo.model.HistoryOrderModel;

import java.util.List;

public interface OrderListCallbackListener {
	void onSuccess(List<HistoryOrderModel> orders, boolean hasMore, String nextToken);

	void onFailed(ObraTixError error);
}

/*
 * Each public call builds a JSON body, and request posts it to the server url plus a path on a
 * shared thread pool. A reply code of 0 passes the reply's data object on; any other code, or a
 * network or parse failure, becomes an ObraTixError. deliver then runs the Answer on the main
 * thread, where a JSONException raised while reading the data turns into onFailed with code -1.
 * BSGameInfo.load must have run first, because the url comes from it.
 */
package com.obratix.android.uo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obratix.android.uo.callback.CallbackListener;
import com.obratix.android.uo.callback.OrderCallbackListener;
import com.obratix.android.uo.callback.OrderListCallbackListener;
import com.obratix.android.uo.callback.UserListener;
import com.obratix.android.uo.model.HistoryOrderModel;
import com.obratix.android.uo.model.OrderModel;
import com.obratix.android.uo.model.UserParam;
import com.obratix.android.uo.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls to the game server. Each request runs off the main thread; its answer is delivered on the
 * main thread.
 */
public final class ObraTixProxyHelper {
	/**
	 * Threads are created as needed and reused, so requests run in parallel and their answers come
	 * in no fixed order.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Links request to the public listeners. onData may throw JSONException when a required field
	 * is missing, and deliver turns that into a failure.
	 */
	private interface Answer {
		void onData(JSONObject data) throws JSONException;

		void onFailed(ObraTixError error);
	}

	/**
	 * Exchanges the channel's session id for the user's open id and access key.
	 */
	public static void doGetBSOpenId(Activity activity, final UserListener listener, final UserParam param) {
		JSONObject body = new JSONObject();
		// putOpt leaves out a key whose value is null, so a null session id is not sent at all.
		put(body, "sid", param.token);
		put(body, "channel", param.channel);
		request("/api/user/open_id", body, new Answer() {
			@Override
			public void onData(JSONObject data) throws JSONException {
				// open_id and access_key are required, and the login fails when either is absent.
				// uname is optional and becomes an empty string. The channel comes from the
				// request, not from the reply.
				UserParam user = new UserParam(data.getString("open_id"), data.optString("uname"),
						data.getString("access_key"), param.channel);
				user.channelUID = data.optString("channel_uid");
				listener.onLoginSuccess(user);
			}

			@Override
			public void onFailed(ObraTixError error) {
				listener.onLoginFailed(error);
			}
		});
	}

	/**
	 * Has the server create the order; its answer gives the BS trade number and the notify url.
	 */
	public static void doBuildOrder(Activity activity, final OrderModel order, final OrderCallbackListener listener) {
		JSONObject body = new JSONObject();
		put(body, "uid", order.uid);
		put(body, "role_id", order.role_id);
		put(body, "role_name", order.role_name);
		put(body, "server_id", order.server_id);
		put(body, "total_fee", order.total_fee);
		put(body, "product_count", order.product_count);
		put(body, "cp_out_trade_no", order.cp_out_trade_no);
		put(body, "subject", order.subject);
		put(body, "product_name", order.productName);
		put(body, "uo_product_id", order.uo_product_id);
		put(body, "channel_sign", order.channel_sign);
		request("/api/order/create", body, new Answer() {
			@Override
			public void onData(JSONObject data) throws JSONException {
				// The same OrderModel is filled in place and handed back, with cp_out_trade_no
				// replaced by the server's value.
				order.bs_trade_no = data.getString("bs_trade_no");
				order.cp_out_trade_no = data.getString("cp_out_trade_no");
				order.notify_url = data.getString("notify_url");
				listener.onSuccess(order);
			}

			@Override
			public void onFailed(ObraTixError error) {
				listener.onFailed(error);
			}
		});
	}

	/**
	 * Reads one page of the user's paid orders, from the token channel_sign ("START" for the
	 * first page).
	 */
	public static void queryHistoryOrder(Activity activity, UserParam user, int page, String channel_sign,
			int pageSize, final OrderListCallbackListener listener) {
		// userBody gives an empty body for a null user, and the page fields are added to it.
		JSONObject body = userBody(user);
		put(body, "page", page);
		put(body, "token", channel_sign);
		put(body, "page_size", pageSize);
		request("/api/order/history", body, new Answer() {
			@Override
			public void onData(JSONObject data) throws JSONException {
				List<HistoryOrderModel> orders = new ArrayList<>();
				// Every entry must have product_id and order_no, so one bad entry fails the whole
				// page. has_more is required, and next_token becomes an empty string when absent.
				JSONArray list = data.getJSONArray("orders");
				for (int i = 0; i < list.length(); i++) {
					HistoryOrderModel order = new HistoryOrderModel();
					order.product_id = list.getJSONObject(i).getString("product_id");
					order.order_no = list.getJSONObject(i).getString("order_no");
					orders.add(order);
				}
				listener.onSuccess(orders, data.getBoolean("has_more"), data.optString("next_token"));
			}

			@Override
			public void onFailed(ObraTixError error) {
				listener.onFailed(error);
			}
		});
	}

	/**
	 * Asks the server to close the user's account; the answer's data goes in the bundle as "data".
	 */
	public static void closeAccount(UserParam user, String userInfo, final CallbackListener listener) {
		JSONObject body = userBody(user);
		put(body, "user_info", userInfo);
		request("/api/user/close", body, new Answer() {
			@Override
			public void onData(JSONObject data) {
				Bundle bundle = new Bundle();
				// The data object is passed on as one piece of JSON text, not as separate bundle
				// entries.
				bundle.putString("data", data.toString());
				listener.onSuccess(bundle);
			}

			@Override
			public void onFailed(ObraTixError error) {
				listener.onFailed(error);
			}
		});
	}

	private static JSONObject userBody(UserParam user) {
		JSONObject body = new JSONObject();
		if (user != null) {
			put(body, "uid", user.userID);
			put(body, "access_key", user.token);
		}
		return body;
	}

	/**
	 * putOpt throws JSONException for a NaN or infinite number, among other cases. This rethrows
	 * it unchecked on the caller's thread, before any request starts.
	 */
	private static void put(JSONObject body, String key, Object value) {
		try {
			body.putOpt(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static void request(final String path, final JSONObject body, final Answer answer) {
		// The url is built on the calling thread, so it is fixed when the call is made.
		final String url = BSGameInfo.getInstance().serverUrl + path;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject reply;
				try {
					// Any failure here becomes code -1: an I/O error, an HTTP error status that
					// makes getInputStream throw, or a reply that is not JSON.
					reply = new JSONObject(post(url, body.toString()));
				} catch (Exception e) {
					LogUtils.e("request " + path + " failed: " + e);
					deliver(answer, null, new ObraTixError(-1, "网络错误"));
					return;
				}
				// A missing code counts as -1. For example, {"code":0,"data":{...}} goes to
				// onData, {"code":5,"message":"m"} goes to onFailed with 5 and "m", and {} goes to
				// onFailed with -1 and an empty message.
				int code = reply.optInt("code", -1);
				if (code != 0) {
					deliver(answer, null, new ObraTixError(code, reply.optString("message")));
				} else {
					// data is null when the reply carries none.
					deliver(answer, reply.optJSONObject("data"), null);
				}
			}
		});
	}

	private static void deliver(final Answer answer, final JSONObject data, final ObraTixError error) {
		// Answers run on the main thread, in the order their posts reach it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (error != null) {
					answer.onFailed(error);
					return;
				}
				try {
					answer.onData(data);
				} catch (JSONException e) {
					answer.onFailed(new ObraTixError(-1, "数据格式错误"));
				}
			}
		});
	}

	private static String post(String url, String json) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				// read blocks until at least one byte arrives or the stream ends, when it returns
				// -1 and the loop stops.
				for (int n; (n = in.read(chunk)) > 0;) {
					buffer.write(chunk, 0, n);
				}
				return buffer.toString("UTF-8");
			}
		} finally {
			// disconnect also runs when writing or reading throws.
			connection.disconnect();
		}
	}
}

/*
 * Adapts the UC game SDK to the AbsGameSdk contract: init registers an event receiver and starts
 * the UC SDK, and the receiver's subscribed methods turn UC events into calls on the stored init,
 * user, pay and exit listeners. On login, the UC session token goes to
 * ObraTixProxyHelper.doGetBSOpenId, and the returned user becomes mUser. Payment builds an
 * OrderModel from mUser and curPlayer and has the helper create a server order. It then passes the
 * amount, product and order ids to UC pay. init must run first because it creates the main-thread
 * handler that several events post to.
 */
package com.obratix.android.uo.imp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.obratix.android.uo.AbsGameSdk;
import com.obratix.android.uo.BSGameInfo;
import com.obratix.android.uo.ObraTixError;
import com.obratix.android.uo.ObraTixErrorCode;
import com.obratix.android.uo.ObraTixProxyHelper;
import com.obratix.android.uo.Constants;
import com.obratix.android.uo.callback.CallbackListener;
import com.obratix.android.uo.callback.ExiterListener;
import com.obratix.android.uo.callback.OrderCallbackListener;
import com.obratix.android.uo.callback.OrderListCallbackListener;
import com.obratix.android.uo.callback.UserListener;
import com.obratix.android.uo.model.HistoryOrderModel;
import com.obratix.android.uo.model.OrderModel;
import com.obratix.android.uo.model.User;
import com.obratix.android.uo.model.UserExtData;
import com.obratix.android.uo.model.UserParam;
import com.obratix.android.uo.utils.LogUtils;
import com.obratix.android.uo.utils.UOTrackUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class UCGameSdkImp extends AbsGameSdk  {
	/**
	 * Saved by login() and reused by the account-switch event and handleLoginSuccess; while it is
	 * null, login success is reported as a failure.
	 */
	private Activity loginActivity;
	private CallbackListener initListener;

	SDKEventReceiver receiver = new SDKEventReceiver() {
		/**
		 * 初始化成功回调事件
		 */
		@Subscribe(event = 1)
		private void onInitSucc() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// An init result that arrives with no listener set is dropped.
					if (initListener == null)
						return;
					LogUtils.e("init Success");
					initListener.onSuccess(new Bundle());
					UOTrackUtil.trackChannelEvent("initSuccess",null);
				}
			});
		}

		/**
		 * 初始化失败回调事件
		 */
		@Subscribe(event = 2)
		private void onInitFailed(final String data) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (initListener == null)
						return;
					initListener.onFailed(new ObraTixError(
							-101, data));
					UOTrackUtil.trackChannelEvent("initFail",null);
				}
			});
		}

		/**
		 * 登录成功后的回调事件，在此事件中获取到SID
		 */
		@Subscribe(event = 4)
		private void onLoginSucc(final String token) {
			LogUtils.e("### ON_LOGIN_SUCC ###");
			handler.post(new Runnable() {
				@Override
				public void run() {
					handleLoginSuccess(token);
				}
			});
		}

		/**
		 * 登录失败的回调事件
		 */
		@Subscribe(event = 5)
		private void onLoginFailed(String data) {
			// Called directly rather than through handler, and userListener must already be set.
			userListener.onLoginFailed(new ObraTixError(
					-104, data));
		}

		/**
		 * 用户退出支付界面的回调事件
		 */
		@Subscribe(event = 8)
		private void onPayUserExit(OrderInfo orderInfo) {
			// Both this method and onPayFail subscribe to event 8; this one reports a cancellation
			// rather than a failure with code -203.
			payListener.onFailed(ObraTixErrorCode.payCancelled());
		}

		/**
		 * 充值成功回调事件
		 */
		@Subscribe(event = 7)
		private void onPaySucc(Bundle data) {
			// Marks the UC bundle only; payListener receives the separate extra bundle with the
			// two trade numbers from mOrder, which doUcPay stored when the server order was built.
			data.putString("result", "00");
			Bundle extra = new Bundle();
			extra.putString("out_trade_no", mOrder.cp_out_trade_no);
			extra.putString("bs_out_trade_no", mOrder.bs_trade_no);

			payListener.onSuccess(extra);
			UOTrackUtil.trackChannelEvent("paySuccess",null);
		}

		/**
		 * 充值失败回调事件
		 */
		@Subscribe(event = 8)
		private void onPayFail(String data) {
			Log.e("uc", "支付失败：" + data);
			payListener.onFailed(new ObraTixError(
					-203, data));
			UOTrackUtil.trackChannelEvent("payFail",null);
		}

		/**
		 * 退出事件
		 */
		@Subscribe(event = 15)
		private void onExit(String data) {
			// exitListener stays null until exit() has been called, so the event is ignored before
			// that.
			if (exitListener != null)
				exitListener.onExit();
		}

		// Cancelling exit needs no callback; the game simply keeps running.
		@Subscribe(event = 16)
		private void onExitCanceled(String data) {
		}

		/**
		 * 账号切换回调：通知登出后重新调起登录
		 */
		@Subscribe(event = 23)
		private void onAccountSwitchRequest(final String data) {
			LogUtils.e("### onAccountSwitchRequest ###");
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Logout is reported first, then the UC login is reopened with the activity
					// saved by login(); either exception becomes onLoginFailed with code -104.
					userListener.onLogout();
					try {
						UCGameSdk.defaultSdk().login(loginActivity, null);
					} catch (AliNotInitException e) {
						userListener.onLoginFailed(new ObraTixError(-104,
								"SDK未初始化或正在初始化"));
					} catch (AliLackActivityException e) {
						userListener.onLoginFailed(new ObraTixError(-104,
								"activity为空,请检查Login activity"));
					}
				}
			});
		}

	};

	/**
	 * Created in init on the main looper; the posting events above depend on it.
	 */
	private Handler handler;
	/**
	 * Server-built order from the latest doUcPay, read by onPaySucc for its trade numbers.
	 */
	private OrderModel mOrder;
	private ExiterListener exitListener;
	private CallbackListener payListener;

	@Override
	public void init(Activity activity, CallbackListener initListener) {
		// Registered before initSdk so that the init success or failure events are received.
		UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
		handler = new Handler(Looper.getMainLooper());
		this.initListener = initListener;
		this.info = BSGameInfo.getInstance();
		UOTrackUtil.trackChannelEvent("initStart",null);
		ParamInfo gameParamInfo = new ParamInfo();
		// channelAppId must hold a decimal integer, or parseInt throws NumberFormatException.
		gameParamInfo.setGameId(Integer.parseInt(info.channelAppId));

		gameParamInfo.setOrientation(info.isLandScape() ? UCOrientation.LANDSCAPE
				: UCOrientation.PORTRAIT);

		SDKParams sdkParams = new SDKParams();
		sdkParams.put("gameParams", gameParamInfo);

		sdkParams.put("game_had_request_permission", true);

		// App id 1166 also gets a fixed notify_url in doUcPay instead of the order's own.
		if(TextUtils.equals(info.appId,"1166"))
		{
			sdkParams.put("fee_type", 1);
		}

		try {
			Constants.CHANNEL_SDK_TYPE = "1";
			// If the activity is missing, the exception is only printed and initListener gets no
			// callback from this path.
			UCGameSdk.defaultSdk().initSdk(activity, sdkParams);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isLogin(Activity context) {
		// Logged in means handleLoginSuccess has set mUser; logout clears it again.
		return mUser != null;
	}

	@Override
	public void login(Activity activity) {
		UOTrackUtil.trackChannelEvent("loginStart",null);
		this.loginActivity=activity;
		try {
			UCGameSdk.defaultSdk().login(activity, null);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
			userListener.onLoginFailed(new ObraTixError(-104,
					"activity为空,请检查Login activity"));
		} catch (AliNotInitException e) {
			e.printStackTrace();
			userListener.onLoginFailed(new ObraTixError(-104,
					"SDK未初始化或正在初始化"));
		}
	}

	@Override
	public void logout(Activity activity) {
		// Clears local state and notifies the listener only; the UC SDK itself is not called.
		this.curPlayer = null;
		mUser = null;
		userListener.onLogout();
	}

	@Override
	public void onDestroy(Activity paramActivity) {
		UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
		this.receiver = null;
	}

	@Override
	public void pay(Activity activity, com.obratix.android.uo.model.OrderInfo orderInfo,
			CallbackListener callbackListener) throws IllegalStateException {
		// Amount is in cents, which doUcPay converts to a two-decimal yuan string.
		int moneyAmount = orderInfo.moneyAmount; // 支付总价，单位分
		int productCount = orderInfo.productCount; // 购买数量
		String tradeNo = orderInfo.tradeNo; // 订单号
		String subject = orderInfo.subject;
		String info = orderInfo.extInfo;
		String productName = orderInfo.productName; // 商品名称
		String orderNumber = orderInfo.order_sign;
		String notify_url = orderInfo.notify_url; // 服务器支付回调地址

		// mUser and curPlayer, with its role and server info, are dereferenced here, so login and
		// a current player must precede payment.
		OrderModel order = new OrderModel(this.mUser.userID,
				this.curPlayer.roleInfo.id_str, this.curPlayer.roleInfo.name,
				this.curPlayer.serverInfo.id, moneyAmount, productCount,
				tradeNo, subject, info);

		order.productName = productName;
		order.channel_sign = orderNumber;
		order.notify_url = notify_url;

		doUcPay(activity, callbackListener, order);
	}

	@Override
	public void singleGamePay(Activity activity, String uopayId,
			CallbackListener callbackListener) {
		OrderModel order = new OrderModel(this.mUser.userID, this.mUser.channelUName,
				this.curPlayer.roleInfo.id_str, this.curPlayer.roleInfo.name,
				this.curPlayer.serverInfo.id, uopayId);
		order.subject = uopayId;
		order.productName = uopayId;
		// Fixed at 999 cents, which doUcPay formats as "9.99".
		order.total_fee = 999;
		doUcPay(activity, callbackListener, order);
	}

	@Override
	public void pay(Activity activity, int moneyAmount, String productName,
			int productCount, String tradeNo, String subject, String info,
			CallbackListener callbackListener) throws IllegalStateException {
		OrderModel order = new OrderModel(this.mUser.userID,
				this.curPlayer.roleInfo.id_str, this.curPlayer.roleInfo.name,
				this.curPlayer.serverInfo.id, moneyAmount, productCount,
				tradeNo, subject, info);
		order.productName = productName;
		doUcPay(activity, callbackListener, order);
	}

	private void doUcPay(Activity activity, CallbackListener callbackListener,
			OrderModel order) {
		checkExtData();
		// Replaced on every call, so UC pay events always go to the listener of the most recent
		// payment.
		this.payListener = callbackListener;
		ObraTixProxyHelper.doBuildOrder(activity, order,
				new OrderCallbackListener() {
					@Override
					public void onSuccess(final OrderModel order) {
						// Stored before UC pay starts so that onPaySucc can read this order's
						// trade numbers.
						mOrder = order;
						SDKParams sdkParams = new SDKParams();

						if(TextUtils.equals(info.appId,"1166"))
						{
							sdkParams.put("notify_url", "http://notify.example/notify/channel/9gamePc/cashier");
						}
						else
						{
							sdkParams.put("notify_url", order.notify_url);
						}

						sdkParams.put("app_name", info.appName);

						// total_fee is in cents and is formatted with two decimals and a decimal
						// point, whatever the locale, so 999 becomes "9.99" and 1000 becomes "10.00".
						String payMoney = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US))
								.format(order.total_fee / 100.0f);
						sdkParams.put("order_amount", payMoney);

						// For app 4298, when the product name equals uo_product_id, the subject is
						// sent as the product name instead.
						if (TextUtils.equals(info.appId,"4298") && TextUtils.equals(order.uo_product_id,order.productName)) {
							order.productName = order.subject;
						}
						sdkParams.put("product_name", order.productName);
						sdkParams.put("attach_info", order.extension_info);
						// The server trade number is UC's cp order id; onPaySucc also returns it
						// as bs_out_trade_no.
						sdkParams.put("cp_order_id", order.bs_trade_no);

						UOTrackUtil.trackChannelEvent("payStart",null);
						Log.e("sdkParams", "sdkParams:" + sdkParams);
						try {
							// Any exception from UC pay is reported as a generic payFailed error
							// instead of being thrown.
							UCGameSdk.defaultSdk().pay(activity, sdkParams);
						} catch (Exception e) {
							e.printStackTrace();
							callbackListener.onFailed(ObraTixErrorCode.payFailed());
						}
					}

					@Override
					public void onFailed(ObraTixError error) {
						// Order creation failed, so UC pay is never opened and payListener is left
						// unchanged.
						callbackListener.onFailed(error);
					}
				});
	}

	@Override
	public void exit(Activity activity, ExiterListener exiterListener) {
		try {
			exitListener = exiterListener;
			// exitListener is stored before the call so that the UC exit event can reach it; if UC
			// throws, the game is told to exit at once.
			UCGameSdk.defaultSdk().exit(activity, null);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
			exitListener.onExit();
		} catch (AliNotInitException e) {
			e.printStackTrace();
			exitListener.onExit();
		}
	}

	@Override
	public void queryHistoryOrders(final  Activity activity, final int page, final int pageSize,
								   final String channel_sign, final OrderListCallbackListener callbackListener) {
		// The helper takes channel_sign before pageSize, unlike this method's parameters; both
		// results are passed straight through.
		ObraTixProxyHelper.queryHistoryOrder(activity,mUser,page,channel_sign,pageSize, new OrderListCallbackListener() {
			@Override
			public void onSuccess(List<HistoryOrderModel> orderList, boolean next, String message) {
				callbackListener.onSuccess(orderList,next,message);
			}

			@Override
			public void onFailed(ObraTixError error) {
				callbackListener.onFailed(error);
			}
		});
	}

	private void handleLoginSuccess(String sid) {
		if (loginActivity == null) {
			userListener.onLoginFailed(new ObraTixError(-104,
					"activity为空,请检查Login activity"));
			return ;
		}
		// The UC session id goes in the third field and "uc" in the fourth; the first two fields
		// are left empty.
		UserParam param = new UserParam("", "", sid, "uc");
		ObraTixProxyHelper.doGetBSOpenId(loginActivity, new UserListener() {
			@Override
			public void onLoginSuccess(User user) {
				// The helper's user is stored as a UserParam, so a user of any other type would
				// throw ClassCastException here.
				UCGameSdkImp.this.mUser = (UserParam) user;
				userListener.onLoginSuccess(user);
			}

			@Override
			public void onLoginFailed(ObraTixError error) {
				// Error code 500109 leads to a local logout, which clears mUser and curPlayer and
				// sends onLogout instead of onLoginFailed.
				if(error.getErrorCode()==500109)
				{
					logout(loginActivity);
				}
				else {
					userListener.onLoginFailed(error);
				}
			}

			@Override
			public void onLogout() {
				userListener.onLogout();
			}
		}, param);
	}
}

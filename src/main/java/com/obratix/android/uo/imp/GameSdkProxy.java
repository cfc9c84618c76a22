/*
 * A single shared proxy holds at most one channel implementation, created in onCreate after the
 * manifest settings are loaded, and passes the game's calls to it. exit, isLogin, destroy and the
 * lifecycle callbacks allow for a missing channel. The other calls need onCreate to have run, with
 * no destroy since. destroy both notifies the channel and drops it, whereas onDestroy only
 * notifies it.
 */
package com.obratix.android.uo.imp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.obratix.android.uo.AbsGameSdk;
import com.obratix.android.uo.BSGameInfo;
import com.obratix.android.uo.callback.CallbackListener;
import com.obratix.android.uo.callback.ExiterListener;
import com.obratix.android.uo.callback.OrderListCallbackListener;
import com.obratix.android.uo.callback.UserListener;
import com.obratix.android.uo.model.UserExtData;

/**
 * The game's entry to the SDK: creates the channel implementation at onCreate and hands the calls
 * on to it. After destroy() no channel remains until the next onCreate.
 */
public class GameSdkProxy {
	private static final GameSdkProxy instance = new GameSdkProxy();

	private AbsGameSdk sdk;

	public static GameSdkProxy sharedInstance() {
		return instance;
	}

	/**
	 * Each call replaces the channel with a new instance without destroying the previous one.
	 * BSGameInfo.load has an effect only the first time.
	 */
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		BSGameInfo.load(activity);
		sdk = new UCGameSdkImp();
		sdk.onCreate(activity, savedInstanceState);
	}

	public void setUserListener(UserListener userListener) {
		// Like the other calls without a null check, this throws NullPointerException when no
		// channel exists.
		sdk.setUserListener(userListener);
	}

	public void init(Activity activity, CallbackListener initListener) {
		sdk.init(activity, initListener);
	}

	public void destroy(Activity activity) {
		if (sdk != null) sdk.onDestroy(activity);
		sdk = null;
	}

	public void exit(Activity activity, ExiterListener exiterListener) {
		if (sdk == null) {
			// With no channel, the game is told to show its own exit prompt, as AbsGameSdk.exit
			// does by default.
			exiterListener.onNo3rdExiterProvide();
			return;
		}
		sdk.exit(activity, exiterListener);
	}

	public void login(Activity activity) {
		sdk.login(activity);
	}

	public void logout(Activity activity) {
		sdk.logout(activity);
	}

	public boolean isLogin(Activity activity) {
		// Gives false when no channel exists.
		return sdk != null && sdk.isLogin(activity);
	}

	public void closeAccountWithUserInfo(String userInfo, CallbackListener callbackListener) {
		sdk.closeAccountWithUserInfo(userInfo, callbackListener);
	}

	public void setUserExtData(Activity activity, UserExtData extData) {
		sdk.setUserExtData(activity, extData);
	}

	public void showPrivacyProtocol(Context context) {
		sdk.showPrivacyProtocol(context);
	}

	public void showUserProtocol(Context context) {
		sdk.showUserProtocol(context);
	}

	public void queryHistoryOrders(Activity activity, int page, int pageSize, String channel_sign,
			OrderListCallbackListener callbackListener) {
		sdk.queryHistoryOrders(activity, page, pageSize, channel_sign, callbackListener);
	}

	public void singleGamePay(Activity activity, String uopayId, CallbackListener callbackListener) {
		sdk.singleGamePay(activity, uopayId, callbackListener);
	}

	public int channelid() {
		// Parses the manifest's channel id, so "12" gives 12. A null or non-numeric id throws
		// NumberFormatException.
		return Integer.parseInt(BSGameInfo.getInstance().channelId);
	}

	// the activity's lifecycle; none reaches a channel after destroy()

	public void onStart(Activity activity) {
		if (sdk != null) sdk.onStart(activity);
	}

	public void onRestart(Activity activity) {
		if (sdk != null) sdk.onRestart(activity);
	}

	public void onResume(Activity activity) {
		if (sdk != null) sdk.onResume(activity);
	}

	public void onPause(Activity activity) {
		if (sdk != null) sdk.onPause(activity);
	}

	public void onStop(Activity activity) {
		if (sdk != null) sdk.onStop(activity);
	}

	public void onDestroy(Activity activity) {
		// Unlike destroy, this keeps the channel set, so later calls still reach it.
		if (sdk != null) sdk.onDestroy(activity);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (sdk != null) sdk.onActivityResult(activity, requestCode, resultCode, data);
	}

	public void onNewIntent(Activity activity, Intent intent) {
		if (sdk != null) sdk.onNewIntent(activity, intent);
	}

	public void onSaveInstanceState(Activity activity, Bundle outState) {
		if (sdk != null) sdk.onSaveInstanceState(activity, outState);
	}

	public void onConfigurationChanged(Activity activity, Configuration configuration) {
		if (sdk != null) sdk.onConfigurationChanged(activity, configuration);
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
			int[] grantResults) {
		if (sdk != null) sdk.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
	}
}

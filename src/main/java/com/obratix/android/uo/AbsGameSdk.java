/*
 * Abstract base for a channel implementation. The channel supplies init, login, logout, the
 * payments and the order history. This class keeps the signed-in user, the reported player and the
 * user listener, reports the player through UOTrackUtil, and sends account closing to
 * ObraTixProxyHelper. checkExtData is the guard a payment can call: it throws until a user and a
 * complete player are set. The lifecycle hooks and exit have defaults that a channel may override,
 * and GameSdkProxy forwards the game's calls here.
 */
package com.obratix.android.uo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.obratix.android.uo.callback.CallbackListener;
import com.obratix.android.uo.callback.ExiterListener;
import com.obratix.android.uo.callback.OrderListCallbackListener;
import com.obratix.android.uo.callback.UserListener;
import com.obratix.android.uo.model.OrderInfo;
import com.obratix.android.uo.model.UserExtData;
import com.obratix.android.uo.model.UserParam;
import com.obratix.android.uo.utils.UOTrackUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of a channel implementation. What every channel shares is done here; the channel
 * overrides the rest.
 */
public abstract class AbsGameSdk {
	protected BSGameInfo info;
	// the user signed in to the game server
	protected UserParam mUser;
	// the role and server reported by the game
	protected UserExtData curPlayer;
	protected UserListener userListener;

	public abstract void init(Activity activity, CallbackListener initListener);

	public abstract boolean isLogin(Activity context);

	public abstract void login(Activity activity);

	public abstract void logout(Activity activity);

	/**
	 * Declared to throw IllegalStateException, the exception checkExtData throws when no user or
	 * player is set.
	 */
	public abstract void pay(Activity activity, OrderInfo orderInfo, CallbackListener callbackListener)
			throws IllegalStateException;

	public abstract void pay(Activity activity, int moneyAmount, String productName, int productCount,
			String tradeNo, String subject, String info, CallbackListener callbackListener)
			throws IllegalStateException;

	public abstract void singleGamePay(Activity activity, String uopayId, CallbackListener callbackListener);

	public abstract void queryHistoryOrders(Activity activity, int page, int pageSize, String channel_sign,
			OrderListCallbackListener callbackListener);

	public void setUserListener(UserListener userListener) {
		this.userListener = userListener;
	}

	/**
	 * Keeps the player's role and server for the payments, and reports them.
	 */
	public void setUserExtData(Activity activity, UserExtData extData) {
		this.curPlayer = extData;
		// The tracked event takes its name from extData.type and carries only the role id, role
		// name and server id.
		Map<String, String> params = new HashMap<>();
		params.put("role_id", extData.roleInfo.id_str);
		params.put("role_name", extData.roleInfo.name);
		params.put("server_id", extData.serverInfo.id);
		UOTrackUtil.trackChannelEvent(extData.type.name(), params);
	}

	/**
	 * A payment needs a signed-in user and the role reported by the game.
	 */
	protected void checkExtData() {
		if (mUser == null || curPlayer == null || curPlayer.roleInfo == null || curPlayer.serverInfo == null)
			throw new IllegalStateException("请先登录并上报角色信息");
	}

	// without an exit screen of the channel, the game asks the user itself
	public void exit(Activity activity, ExiterListener exiterListener) {
		exiterListener.onNo3rdExiterProvide();
	}

	public void closeAccountWithUserInfo(String userInfo, CallbackListener callbackListener) {
		// mUser may be null. The request is then sent without uid and access_key, because
		// ObraTixProxyHelper.userBody leaves them out.
		ObraTixProxyHelper.closeAccount(mUser, userInfo, callbackListener);
	}

	public void showPrivacyProtocol(Context context) {
		openPage(context, "/protocol/privacy");
	}

	public void showUserProtocol(Context context) {
		openPage(context, "/protocol/agreement");
	}

	private void openPage(Context context, String path) {
		// The page address is the server url from the manifest with the path appended, opened by
		// whatever app handles ACTION_VIEW for it.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BSGameInfo.getInstance().serverUrl + path)));
	}

	/**
	 * The lifecycle hooks below do nothing by default. GameSdkProxy forwards each activity
	 * callback to them while a channel exists.
	 */
	public void onCreate(Activity activity, Bundle savedInstanceState) {
	}

	public void onStart(Activity activity) {
	}

	public void onRestart(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Activity activity, Intent intent) {
	}

	public void onSaveInstanceState(Activity activity, Bundle outState) {
	}

	public void onConfigurationChanged(Activity activity, Configuration configuration) {
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
			int[] grantResults) {
	}
}

/*
 * Contract for the values the host app supplies to the push library: identifiers, keys, context
 * and user credentials must be implemented. Default methods cover app name and version (from
 * BPushFoundation), an enabled switch that is on, an empty dot class name, clearing the red dot,
 * and no extra report parameters.
 */
package com.bilibili.lib.push;

import android.content.Context;

import java.util.Map;

public interface IPushParams {

    /**
     * 获取 buvid.
     */
    String getBuvid();

    /**
     * 获取推送id
     */
    String getPushAppId();

    /**
     * 获取appKey
     */
    String getAppKey();

    /**
     * 获取secretKey
     */
    String getSecretKey();

    /**
     * 获取context
     */
    Context getContext();

    /**
     * 获取登录token.
     */
    String getUserAccessKey(Context context);

    /**
     * 获取用户ID
     */
    String getUserId(Context context);

    /**
     * 获取mobiApp，默认实现是由 BPushFoundation.getMobiApp().
     * 其他平台可自行实现
     */
    default String getMobiApp() {
        // Override when the app's mobiApp differs from what BPushFoundation reports.
        return BPushFoundation.getMobiApp();
    }

    /**
     * 获取当前的版本号，默认实现是由 BPushFoundation.getVersionCode()
     * 其他平台可自行实现
     */
    default int getVersionCode() {
        return BPushFoundation.getVersionCode();
    }


    /**
     * 是否是开启状态，默认开启.
     */
    default boolean isEnable() {
        // Returns true unless an implementation overrides it.
        return true;
    }

    /**
     * 获取dotClassName，默认为空
     */
    default String dotClassName() {
        // Empty string unless an implementation supplies a class name.
        return "";
    }

    /**
     * 是否清除小红点. 默认 true
     */
    default boolean clearReddot() {
        return true;
    }


    /**
     * 补充额外的上报参数，默认不做处理
     */
    default void collocateExtraReportParams(Map<String, String> params) {
    }
}

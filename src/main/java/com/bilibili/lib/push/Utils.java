/*
 * Reports whether the device has a connected active network; it gives false when the connectivity
 * service or the active network is missing.
 */
package com.bilibili.lib.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class Utils {

    static boolean isActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

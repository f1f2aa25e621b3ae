/*
 * Reports whether the device has a connected active network. The answer is false when the
 * connectivity service or an active network is missing.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.caltanix.sdk.ContextConstantUtils;

public class SystemUtil {

    private SystemUtil() {

    }

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) ContextConstantUtils.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

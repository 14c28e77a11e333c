/*
 * Reports whether the device has a connected active network, using a context that init stores.
 */
package com.dortara.momo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }

    public static boolean isAvailable() {
        // init must run first, since appContext is null until then.
        return isNetworkConnected(appContext);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, info is null and the result is false.
        return info != null && info.isConnected();
    }
}

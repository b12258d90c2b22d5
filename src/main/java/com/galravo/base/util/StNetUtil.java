/*
 * Reports connectivity from the active NetworkInfo, looked up through the application context's
 * ConnectivityManager; both public checks share that lookup and treat a missing manager or no
 * active network as offline.
 */
package com.galravo.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state.
 */
public final class StNetUtil {
    private StNetUtil() {
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * @return true when the active connection is mobile data
     */
    public static boolean isNetwork4G(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Needs a connected network of type TYPE_MOBILE, so any mobile-data connection passes
        // whatever its generation, and Wi-Fi returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}

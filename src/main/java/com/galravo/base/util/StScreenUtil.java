package com.galravo.base.util;

import android.content.Context;
import android.os.Build;

/**
 * Screen metrics.
 */
public final class StScreenUtil {
    private StScreenUtil() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * @return true from Android 10 (API 29) on, where the screen is recorded through the codec
     * service
     */
    public static boolean getSystemVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}

// Stand-in for the BJCA AnySign e-signature SDK (BJCAAnySignConfigManager): the screen measures the dialogs are laid out by.
package cn.org.bjca.anysign.config;

import android.content.Context;
import android.util.DisplayMetrics;

public class BJCAAnySignConfigManager {
    private static BJCAAnySignConfigManager instance;
    private final DisplayMetrics metrics;

    private BJCAAnySignConfigManager(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    public static synchronized BJCAAnySignConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new BJCAAnySignConfigManager(context.getApplicationContext() == null ? context : context.getApplicationContext());
        }
        return instance;
    }

    public int getScreenWidthPixals() {
        return metrics.widthPixels;
    }

    public int getScreenHeightPixals() {
        return metrics.heightPixels;
    }

    /** dp to pixels. */
    public int getFitPxSize(int dp) {
        return Math.round(dp * metrics.density);
    }

    public float getDpToPixalRatio() {
        return metrics.density;
    }
}

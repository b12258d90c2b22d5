package com.galravo.base.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast helper usable from any thread.
 */
public final class StToastUtil {
    private StToastUtil() {
    }

    /**
     * Shows at once on the main thread; from other threads the toast is posted to the main looper.
     */
    public static void showShort(Context context, CharSequence text) {
        final Context appContext = context.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(
                    () -> Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show());
        }
    }
}

/*
 * Wraps android.util.Log: each call logs under the fixed tag or a given one, and a null message is
 * written as the text "null".
 */
package com.galravo.base.log;

import android.util.Log;

/**
 * Log output of the app.
 */
public final class CLog {
    private static final String TAG = "galravo";

    private CLog() {
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}

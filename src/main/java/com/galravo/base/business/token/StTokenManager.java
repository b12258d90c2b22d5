package com.galravo.base.business.token;

import android.content.Context;

import com.galravo.base.util.StSharedPreferenceUtil;

/**
 * Keeps the login token in the app's preferences.
 */
public final class StTokenManager {
    private static final String KEY_TOKEN = "token";

    private StTokenManager() {
    }

    public static void init(Context context, String token) {
        StSharedPreferenceUtil.getInstance(context).setString(KEY_TOKEN, token);
    }

    /**
     * @return the saved token, "" when there is none
     */
    public static String getToken(Context context) {
        return StSharedPreferenceUtil.getInstance(context).getString(KEY_TOKEN, "");
    }

    public static void clear(Context context) {
        StSharedPreferenceUtil.getInstance(context).setString(KEY_TOKEN, "");
    }
}

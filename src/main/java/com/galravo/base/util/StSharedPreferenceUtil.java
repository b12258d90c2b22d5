/*
 * Wraps one private SharedPreferences file with typed getters and setters. Each getInstance call
 * builds a fresh wrapper over the same file. Each setter opens its own editor and commits it
 * synchronously, so the value is written when the call returns. Getters return defValue when the
 * key is absent.
 */
package com.galravo.base.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to the app's single preferences file. Every write is committed at once.
 */
public final class StSharedPreferenceUtil {
    private static final String PREFERENCE_NAME = "st_shared_preference";

    private final SharedPreferences mPreferences;

    private StSharedPreferenceUtil(Context context) {
        // The application context means the wrapper can be built from any Context without tying it
        // to that Context.
        mPreferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The wrapper is cheap: the framework keeps one SharedPreferences object per file.
     */
    public static StSharedPreferenceUtil getInstance(Context context) {
        return new StSharedPreferenceUtil(context);
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void setString(String key, String value) {
        // commit blocks the calling thread until the write is done, so calls from the main thread
        // put disk I/O there.
        mPreferences.edit().putString(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public void setLong(String key, long value) {
        mPreferences.edit().putLong(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }
}

/*
 * Static lookups on the given Context's own package; the version name comes from PackageManager
 * and falls back to an empty string when the package info cannot be found.
 */
package com.galravo.base.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.galravo.base.log.CLog;

/**
 * Information about the installed app.
 */
public final class StAppUtil {
    private StAppUtil() {
    }

    /**
     * @return the versionName of the installed package
     */
    public static String getVersion(Context context) {
        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CLog.e("getVersion failed: " + e);
            return "";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}

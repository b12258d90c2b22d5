package com.galreza.cv.encrypt;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.galravo.base.log.CLog;

/**
 * The AI app key the licence server issues, read from the manifest's application meta-data.
 */
public final class StAiKeyUtil {
    private static final String META_DATA_NAME = "GALREZA_AI_APP_KEY";

    private StAiKeyUtil() {
    }

    /**
     * @return the app key, "" when the manifest carries none
     */
    public static String getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object key = metaData == null ? null : metaData.get(META_DATA_NAME);
            return key == null ? "" : String.valueOf(key);
        } catch (PackageManager.NameNotFoundException e) {
            CLog.e("getMetaData failed: " + e);
            return "";
        }
    }
}

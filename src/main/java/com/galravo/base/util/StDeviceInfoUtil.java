package com.galravo.base.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Device metrics and storage sizes.
 */
public final class StDeviceInfoUtil {
    private static final long MB = 1024L * 1024L;

    private StDeviceInfoUtil() {
    }

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * @return the space usable by the app on the data partition, in MB
     */
    public static long getRomAvailableSize() {
        return getDataDir().getUsableSpace() / MB;
    }

    /**
     * @return the size of the data partition, in MB
     */
    public static long getRomTotalSize() {
        return getDataDir().getTotalSpace() / MB;
    }

    /**
     * The data directory, or its nearest existing parent: File reports 0 bytes for a path that does
     * not exist (as on a host JVM), and callers divide by the total.
     */
    private static File getDataDir() {
        File dir = Environment.getDataDirectory();
        while (!dir.exists() && dir.getParentFile() != null) {
            dir = dir.getParentFile();
        }
        return dir;
    }
}

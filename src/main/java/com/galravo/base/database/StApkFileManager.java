package com.galravo.base.database;

import java.io.File;

/**
 * Location of the downloaded update APK: "apk/update.apk" in the app's files folder (see
 * StStorageDir).
 */
public final class StApkFileManager {
    private static final String APK_DIR = "apk";
    private static final String APK_FILE_NAME = "update.apk";
    private static final StApkFileManager INSTANCE = new StApkFileManager();

    private StApkFileManager() {
    }

    public static StApkFileManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the APK file, which may not exist yet; null if there is no storage
     */
    public File getApkFile() {
        File dir = StStorageDir.getDir(APK_DIR);
        return dir == null ? null : new File(dir, APK_FILE_NAME);
    }

    public void deleteApkFile() {
        File file = getApkFile();
        if (file != null) {
            file.delete();
        }
    }
}

package com.galravo.base.database;

import android.content.Context;

import com.galravo.base.log.CLog;

import java.io.File;

/**
 * The app's own files folder: the external files dir, or the internal files dir when there is no
 * external storage. The file managers are reached without a Context, so the running application
 * is taken from ActivityThread.
 */
public final class StStorageDir {
    private StStorageDir() {
    }

    /**
     * @return the sub folder name of the files folder, created if needed; null if there is none
     */
    public static File getDir(String name) {
        Context application;
        try {
            application = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
        } catch (ReflectiveOperationException e) {
            CLog.e("no application: " + e);
            return null;
        }
        if (application == null) {
            return null;
        }
        File root = application.getExternalFilesDir(null);
        File dir = new File(root != null ? root : application.getFilesDir(), name);
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }
}

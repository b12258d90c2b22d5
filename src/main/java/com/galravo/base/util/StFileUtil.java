package com.galravo.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import com.galravo.base.log.CLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers.
 */
public final class StFileUtil {
    private static final StFileUtil INSTANCE = new StFileUtil();

    private StFileUtil() {
    }

    public static StFileUtil getInstance() {
        return INSTANCE;
    }

    /**
     * @return the size in bytes, 0 if the file is missing
     */
    public long getFileSize(File file) {
        return file != null && file.isFile() ? file.length() : 0L;
    }

    /**
     * Writes the bitmap as PNG when the path ends with ".png", otherwise as JPEG.
     *
     * @return false for a null bitmap or a failed write
     */
    public boolean saveBitmap2File(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            CLog.e("saveBitmap2File failed: " + e);
            return false;
        }
    }

    public boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * @return the file's text read as UTF-8, null if it cannot be read
     */
    public String getJsonStringFromFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            CLog.e("getJsonStringFromFile failed: " + e);
            return null;
        }
    }

    /**
     * Deletes everything inside dir, and dir itself when deleteSelf is true.
     */
    public static void deleteDir(File dir, boolean deleteSelf) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child, true);
                } else {
                    child.delete();
                }
            }
        }
        if (deleteSelf) {
            dir.delete();
        }
    }

    /**
     * Tells the media store about a new, changed or deleted file.
     */
    public static void scanMediaFile(Context context, File file) {
        MediaScannerConnection.scanFile(context.getApplicationContext(),
                new String[]{file.getAbsolutePath()}, null, null);
    }
}

/*
 * Reads a whole file into memory in 8 KB chunks and encodes it with Android's Base64 in one call,
 * so memory use grows with the file size.
 */
package com.galravo.base.util;

import android.util.Base64;

import com.galravo.base.log.CLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base64 of files.
 */
public final class StBase64Util {
    private StBase64Util() {
    }

    /**
     * @return the file's bytes as Base64 without line breaks, null if it cannot be read
     */
    public static String file2Base64(File file) {
        // try-with-resources closes the stream on both paths; a missing file arrives as
        // FileNotFoundException, an IOException, and so gives null.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            CLog.e("file2Base64 failed: " + e);
            return null;
        }
    }
}

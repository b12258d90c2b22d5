/*
 * Computes a file's MD5 by streaming it through MessageDigest and formatting the result as
 * lower-case hex; a read or algorithm failure is logged and turned into null.
 */
package com.galravo.base.util;

import com.galravo.base.log.CLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of files.
 */
public final class StMd5Util {
    private StMd5Util() {
    }

    /**
     * @return the MD5 as 32 lower-case hex digits, null if the file cannot be read
     */
    public static String getFileMd5(File file) {
        // A null argument, a directory or a missing file returns null before any stream is opened.
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reading in 8 KB chunks keeps memory flat for any file size, and only the first len
            // bytes of each read reach the digest.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest.digest()) {
                // Masking with 0xff maps the signed byte to 0..255, so -1 prints as ff; %02x pads
                // 10 to 0a, giving 16 bytes × 2 = 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            CLog.e("getFileMd5 failed: " + e);
            return null;
        }
    }
}

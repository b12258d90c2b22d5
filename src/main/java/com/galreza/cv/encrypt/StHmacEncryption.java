package com.galreza.cv.encrypt;

import com.galravo.base.log.CLog;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signatures for the licence server.
 */
public final class StHmacEncryption {
    private static final String ALGORITHM = "HmacSHA256";

    private StHmacEncryption() {
    }

    /**
     * @return the HMAC-SHA256 of data (UTF-8) under key, as lower-case hex; "" if it cannot be made
     */
    public static String encryptHMAC(String data, String key) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            StringBuilder hex = new StringBuilder(64);
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            CLog.e("encryptHMAC failed: " + e);
            return "";
        }
    }
}

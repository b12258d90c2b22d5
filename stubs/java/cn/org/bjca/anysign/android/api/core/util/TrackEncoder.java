// Stand-in for the BJCA AnySign e-signature SDK (TrackEncoder): packs a pen track ("x,y,pressure,time" lines) for the signing request.
package cn.org.bjca.anysign.android.api.core.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

public class TrackEncoder {
    /** The track deflated, in Base64; null for no track. */
    public static String encode(String track) {
        if (track == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(track.getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            return null;
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}

// Stand-in for the BJCA AnySign e-signature SDK (GenUtil): builds the certified data of a signature from its pen track.
package cn.org.bjca.anysign.android.api.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import cn.org.bjca.anysign.android.api.core.core.bean.signature.Device;
import cn.org.bjca.anysign.android.api.core.core.bean.signature.Script;
import cn.org.bjca.anysign.android.api.core.domain.AnySignBuild;
import cn.org.bjca.anysign.android.api.core.util.TrackEncoder;

public class GenUtil {
    public static SignPlainData getEncodedTrackInfo(Context context, Signer signer, int penColor, String track, int count, int width, int height) {
        SignPlainData p = new SignPlainData();
        setEncodedTrackInfo(context, signer, p, penColor, track, count, width, height);
        return p;
    }

    /** Fills p: the hash algorithm of the certificate algorithm, the encoded track. */
    public static void setEncodedTrackInfo(Context context, Signer signer, SignPlainData p, int penColor, String track, int count, int width, int height) {
        p.CertOID = new SignPlainData.SignCertOID();
        p.CertOID.Hashalg = "SM2".equalsIgnoreCase(AnySignBuild.Default_Cert_EncAlg) ? "SM3" : "SHA1";
        p.CertOID.BioFeature = new SignPlainData.SignBioFeature();
        Script script = new Script();
        script.Color = Integer.toString(penColor & 0x00ffffff);
        script.Data = TrackEncoder.encode(track);
        script.Count = String.valueOf(count);
        script.RefWidth = width;
        script.RefHeight = height;
        script.Device = new Device();
        script.Device.Width = width;
        script.Device.Height = height;
        script.Device.DeviceID = getAndroidId(context);
        script.Device.DeviceName = "ANDROID_" + Build.MODEL;
        p.CertOID.BioFeature.Script = script;
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}

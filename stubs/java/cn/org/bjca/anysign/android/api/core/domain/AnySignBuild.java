// Stand-in for the BJCA AnySign e-signature SDK (AnySignBuild): the process-wide signing settings.
package cn.org.bjca.anysign.android.api.core.domain;

public class AnySignBuild {
    /** The certificate algorithm of signatures: "RSA" or "SM2". */
    public static String Default_Cert_EncAlg = "RSA";
    public static String SealSign_Default_Cert_EncAlg = "RSA";
    /** The size of the stored signature image relative to the one shown. */
    public static float SIG_SCALE_RATIO = 0.5f;
}

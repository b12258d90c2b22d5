// Stand-in for the BJCA AnySign e-signature SDK (Constants): the versions and hash algorithm names of a seal's evidence.
package cn.org.bjca.anysign.android.api.core.domain;

public class Constants {
    public static final String SealSign_Point_version = "1.0";
    public static final String SealSign_Default_Point_HashAlg_SHA1 = "SHA1";
    public static final String SealSign_Default_Point_HashAlg_SM3 = "SM3";
}

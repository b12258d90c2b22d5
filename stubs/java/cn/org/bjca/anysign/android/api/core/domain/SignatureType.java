// Stand-in for the BJCA AnySign e-signature SDK (SignatureType): what was signed.
package cn.org.bjca.anysign.android.api.core.domain;

public enum SignatureType {
    SIGN_TYPE_SIGN, SIGN_TYPE_COMMENT, SIGN_TYPE_SIGN_COMMENT
}

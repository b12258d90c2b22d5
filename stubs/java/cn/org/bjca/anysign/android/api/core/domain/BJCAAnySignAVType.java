// Stand-in for the BJCA AnySign e-signature SDK (BJCAAnySignAVType): the evidence taken while signing.
package cn.org.bjca.anysign.android.api.core.domain;

public enum BJCAAnySignAVType {
    BJCAAnySign_AVType_PHOTO
}

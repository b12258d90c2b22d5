// Stand-in for the BJCA AnySign e-signature SDK (BJCASignatureBoardType): the kind of signing pad.
package cn.org.bjca.anysign.core.domain;

public enum BJCASignatureBoardType {
    BJCAAnySignSinglePageType, BJCAAnySignWordNumberTransformType
}

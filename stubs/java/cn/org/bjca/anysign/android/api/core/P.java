// Stand-in for the BJCA AnySign e-signature SDK (P): a signature's certified data: the signer's id and the pen track.
package cn.org.bjca.anysign.android.api.core;

import cn.org.bjca.anysign.android.api.core.core.bean.signature.Script;

public class P {
    public static class PCertOID {
        public String IDType;
        public String IDNumber;
        public String Hashalg;
        public PBioFeature BioFeature;
    }

    public static class PBioFeature {
        public Script Script;
    }

    public PCertOID CertOID;
}

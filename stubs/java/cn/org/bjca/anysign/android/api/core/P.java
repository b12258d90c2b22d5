// Stand-in for the BJCA AnySign e-signature SDK (P): a signature's certified data: the hash algorithm and the pen track.
package cn.org.bjca.anysign.android.api.core;

import cn.org.bjca.anysign.android.api.core.core.bean.signature.Script;

public class P {
    public static class PCertOID {
        public String Hashalg;
        public PBioFeature BioFeature;
    }

    public static class PBioFeature {
        public Script Script;
    }

    public PCertOID CertOID;
}

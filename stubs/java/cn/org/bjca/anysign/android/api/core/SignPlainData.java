// Stand-in for the BJCA AnySign e-signature SDK (SignPlainData): a signature's certified data: the hash algorithm and the pen track.
package cn.org.bjca.anysign.android.api.core;

import cn.org.bjca.anysign.android.api.core.core.bean.signature.Script;

public class SignPlainData {
    public static class SignCertOID {
        public String Hashalg;
        public SignBioFeature BioFeature;
    }

    public static class SignBioFeature {
        public Script Script;
    }

    public SignCertOID CertOID;
}

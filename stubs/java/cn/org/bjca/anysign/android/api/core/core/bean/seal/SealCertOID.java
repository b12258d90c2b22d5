// Stand-in for the BJCA AnySign e-signature SDK (SealCertOID): a seal's certificate data with its evidence hashes.
package cn.org.bjca.anysign.android.api.core.core.bean.seal;

import cn.org.bjca.anysign.android.api.core.domain.DataType;

import java.util.ArrayList;
import java.util.List;

public class SealCertOID {
    public static final int EVIDENCEHASH = 0;
    public static final int SCRIPTHASH = 1;

    public String PROModel;
    public String Version;
    public String Hashalg;
    public String IDType;
    public String IDNumber;
    /** "kind:index:hash:format:method" per piece of evidence. */
    public final List<String> Evidence = new ArrayList<>();

    public void addEvidence(int index, String hash, DataType format, String method, int kind) {
        Evidence.add(kind + ":" + index + ":" + hash + ":" + format + ":" + method);
    }
}

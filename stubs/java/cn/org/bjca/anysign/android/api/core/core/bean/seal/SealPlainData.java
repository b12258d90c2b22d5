// Stand-in for the BJCA AnySign e-signature SDK (SealPlainData): what a seal certifies.
package cn.org.bjca.anysign.android.api.core.core.bean.seal;

public class SealPlainData {
    public SealCertOID CertOID;
}

// Stand-in for the BJCA AnySign e-signature SDK (BJCAAnySignOCRCapture): where handwriting is recognised, for signatures that ask for it.
package cn.org.bjca.anysign.core;

public class BJCAAnySignOCRCapture {
    public String IPAddress;
    public String appID;
    public String serviceID;
}

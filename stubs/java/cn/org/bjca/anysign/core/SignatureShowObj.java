// Stand-in for the BJCA AnySign e-signature SDK (SignatureShowObj): what a signing pad shows: pen colour, the track written, recording on.
package cn.org.bjca.anysign.core;

public class SignatureShowObj {
    public int penColor;
    public String pointStrackString = "";
    public boolean enableSignatureRecording;
}

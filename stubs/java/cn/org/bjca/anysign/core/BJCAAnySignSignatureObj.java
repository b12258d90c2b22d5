// Stand-in for the BJCA AnySign e-signature SDK (BJCAAnySignSignatureObj): the settings of a signing pad.
package cn.org.bjca.anysign.core;

public class BJCAAnySignSignatureObj {
    public String signName;
    public boolean enableSignatureRecording;
    public int penColor;
    public String title;
    public int titleSpanFromOffset;
    public int titleSpanToOffset;
    public int penSize;
    public String distinguishErrorText;
    public boolean isdistinguish;
    public float single_width;
    public float single_height;
    public int ocrErrorTime;
    public boolean isNoBrushes;
}

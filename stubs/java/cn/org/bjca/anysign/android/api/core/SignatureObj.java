// Stand-in for the BJCA AnySign e-signature SDK (SignatureObj): a signature with the settings of its signing pad.
package cn.org.bjca.anysign.android.api.core;

import android.graphics.Color;

import cn.org.bjca.anysign.core.domain.BJCASignatureBoardType;

public class SignatureObj extends Signature {
    /** The pad's size in dp. */
    public float single_width = 200;
    public float single_height = 100;
    public boolean openCamera;
    public boolean enableSignatureRecording = true;
    public boolean isdistinguish;
    /** A signature the document cannot do without. */
    public boolean nessesary = true;
    public int penColor = Color.BLACK;
    public boolean isNoBrushes;
    public int penSize = 6;
    public String title;
    public int titleSpanFromOffset;
    public int titleSpanToOffset;
    public String distinguishErrorText = "识别失败";
    public BJCASignatureBoardType signatureBoardType = BJCASignatureBoardType.BJCAAnySignSinglePageType;

    public SignatureObj(int signIndex, SignRule rule, Signer signer) {
        super(signIndex, rule, signer);
    }
}

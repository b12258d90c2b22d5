// Stand-in for the BJCA AnySign e-signature SDK (SignResult): the outcome of one signing dialog.
package cn.org.bjca.anysign.android.api.core.domain;

import android.graphics.Bitmap;

public class SignResult {
    public int signIndex;
    /** 0 when signed. */
    public int resultCode;
    public SignatureType signType;
    /** The pen track, when it was recorded. */
    public String pointStack;
    public byte[] eviPic;
    public String eviVideo;
    public Bitmap signature;
}

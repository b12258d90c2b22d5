// Stand-in for the BJCA AnySign e-signature SDK (CommentObj): a text the signer copies by hand (a risk statement), with its pad's settings.
package cn.org.bjca.anysign.android.api.core;

import android.graphics.Color;

import cn.org.bjca.anysign.android.api.core.domain.CommentInputType;

public class CommentObj extends Signature {
    public CommentInputType mass_dlg_type = CommentInputType.WhiteBoard;
    /** The text to copy. */
    public String commitment = "";
    public int mass_words_in_single_line = 10;
    public int mass_word_width;
    public int mass_word_height;
    public float single_width = 300;
    public float single_height = 150;
    public int editBarTextSize = 16;
    public int editBarTextColor = Color.BLACK;
    public float currentEditBarTextSize = -1f;
    public int currentEditBarTextColor = Color.BLUE;
    public String distinguishErrorText = "识别失败";
    public boolean isShowBgText;
    public boolean isdistinguish;
    public int penColor = Color.BLACK;
    public int penSize = 6;
    public boolean isOriginalMode;

    public CommentObj(int signIndex, SignRule rule, Signer signer) {
        super(signIndex, rule, signer);
    }
}

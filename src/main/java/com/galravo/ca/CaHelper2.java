/*
 * Wraps a SignatureAPI session whose setup runs from the constructor: certificate algorithm,
 * channel, bundled PDF content, OCR capture and one result listener. Every dialog uses index 0,
 * and results are paired by signer ID number. Each show call records idNum in curIdNum. A comment
 * result is forwarded at once and also stored in a map under that ID. When a later signature
 * result is packaged, the stored comment bitmap for the current ID travels with the signature and
 * the packaged string, and is then removed. Bitmaps are passed through unscaled.
 */
package com.galravo.ca;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.org.bjca.anysign.android.api.Interface.OnSignatureResultListener;
import cn.org.bjca.anysign.android.api.core.CommentObj;
import cn.org.bjca.anysign.android.api.core.OriginalContent;
import cn.org.bjca.anysign.android.api.core.SignRule;
import cn.org.bjca.anysign.android.api.core.SignatureAPI;
import cn.org.bjca.anysign.android.api.core.SignatureObj;
import cn.org.bjca.anysign.android.api.core.Signer;
import cn.org.bjca.anysign.android.api.core.domain.AnySignBuild;
import cn.org.bjca.anysign.android.api.core.domain.BioType;
import cn.org.bjca.anysign.android.api.core.domain.CommentInputType;
import cn.org.bjca.anysign.android.api.core.domain.DataType;
import cn.org.bjca.anysign.android.api.core.domain.OriginalContentType;
import cn.org.bjca.anysign.android.api.core.domain.SignResult;
import cn.org.bjca.anysign.android.api.core.domain.SignatureType;
import cn.org.bjca.anysign.core.BJCAAnySignOCRCapture;
import cn.org.bjca.anysign.core.domain.BJCASignatureBoardType;

import com.galravo.zxbc.R;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CaHelper2 {

    /**
     * Every branch of the listener calls this without a null check, so addCallback must run before
     * any dialog is shown.
     */
    private ICaCallback2 mICaCallback;
    private Activity mContext;
    private CaParams mCaParams;
    /**
     * Left null when init throws before construction; the show methods then report the
     * initialise-first toast from their catch blocks.
     */
    private SignatureAPI api;
    private int apiResult;
    private byte bTemplate[] = null;
    /**
     * Comment bitmaps waiting for their signer's signature, keyed by ID number. An entry is
     * removed only after a successfully packaged signature for that ID, so a comment whose
     * signature never succeeds stays here.
     */
    private Map<String, Bitmap> commentBitmapMap = new HashMap<>();
    /**
     * ID of the signer whose dialog was opened last; the listener reads it when a result arrives,
     * so opening another signer's dialog first files the pending result under the new ID.
     */
    private String curIdNum;

    public CaHelper2(Activity context, CaParams params) {
        mContext = context;
        mCaParams = params;
        init();
    }

    public void addCallback(ICaCallback2 callback) {
        mICaCallback = callback;
    }

    /**
     * Uses index 0 for every signer and records idNum so the later signature result can pick up
     * any comment stored for the same ID.
     */
    public void addSignerAndShow(String keyword, String name, String idNum, String label,
                                 String photoEvi) {
        curIdNum = idNum;
        try {
            addSigner(0, keyword, name, idNum, label, photoEvi);
            apiResult = api.showSignatureDialog(0);

            if (apiResult != 0) {
                Toast.makeText(mContext, "错误码：" + apiResult, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
            Toast.makeText(mContext, "请先初始化API", Toast.LENGTH_SHORT).show();
            exception.printStackTrace();
        }

    }

    /**
     * For the comment to travel with the signature, call this before addSignerAndShow with the
     * same idNum, because the stored bitmap is only read when a later signature result arrives.
     * The comment area is 600 by 600 with 21 characters per line.
     */
    public void addCommentAndShow(String keyword, String name, String idNum, String label,
                                  String commitment, String photoEvi) {
        curIdNum = idNum;
        SignRule kwRule = SignRule.getInstance(SignRule.SignRuleType.TYPE_KEY_WORD);
        // Keyword rule arguments differ from those used in addSigner, which passes 30, 0, 1, 1.
        SignRule.KWRule sKWRule = new SignRule.KWRule(keyword, -20, -40, 1, 1);
        kwRule.setKWRule(sKWRule);
        Signer signer = new Signer(name, idNum, Signer.SignerCardType.TYPE_IDENTITY_CARD);
        CommentObj signObj = new CommentObj(0, kwRule, signer);
        signObj.mass_dlg_type = CommentInputType.Normal;
        signObj.commitment = commitment;
        signObj.mass_words_in_single_line = 21;
        signObj.single_width = 600;
        signObj.single_height = 600;

        signObj.editBarTextSize = 20;
        signObj.editBarTextColor = Color.RED;
        signObj.currentEditBarTextSize = -2.0f;
        signObj.currentEditBarTextColor = Color.BLUE;
        signObj.distinguishErrorText = "错误";
        signObj.isShowBgText = true;
        signObj.isdistinguish = false;

        signObj.penColor = Color.BLACK;
        signObj.penSize = 18;
        signObj.isOriginalMode = false;


        // Only the SDK calls are guarded; a null api lands here and shows the initialise-first
        // toast, and the addCommentObj result is only logged.
        try {
            apiResult = api.addCommentObj(signObj);
            Log.e("XSS", "apiResult -- addCommentObj：" + apiResult);

            apiResult = api.showCommentDialog(0);

            if (apiResult != 0) {
                Toast.makeText(mContext, "错误码：" + apiResult, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
            Toast.makeText(mContext, "请先初始化API", Toast.LENGTH_SHORT).show();
            exception.printStackTrace();
        }

    }

    /**
     * Registers a SignatureObj with a 200 by 200 signing area anchored at keyword, then attaches
     * photoEvi as face-photo evidence under the same index. Every SDK result is only logged, so
     * failures here do not stop the dialog from opening.
     */
    private Signer addSigner(int signIndex, String keyword, String name, String idNum, String label, String photoEvi) {
        SignRule kwRule = SignRule.getInstance(SignRule.SignRuleType.TYPE_KEY_WORD);
        SignRule.KWRule sKWRule = new SignRule.KWRule(keyword, 30, 0, 1, 1);
        kwRule.setKWRule(sKWRule);
        Signer signer = new Signer(name, idNum, Signer.SignerCardType.TYPE_IDENTITY_CARD);
        SignatureObj signObj = new SignatureObj(signIndex, kwRule, signer);
        signObj.single_height = 200;
        signObj.single_width = 200;
        signObj.openCamera = false;
        signObj.enableSignatureRecording = true;
        signObj.isdistinguish = false;
        signObj.nessesary = false;
        signObj.penColor = Color.BLACK;
        signObj.isNoBrushes = true;
        signObj.penSize = 10;

        signObj.title = label;
        signObj.titleSpanFromOffset = 0;
        signObj.titleSpanToOffset = 0;
        signObj.distinguishErrorText = "识别错误";
        signObj.signatureBoardType = BJCASignatureBoardType.BJCAAnySignSinglePageType;

        apiResult = api.addSignatureObj(signObj);

        Log.e("XSS", "apiResult -- addSignatureObj：" + apiResult);

        // Null and empty photoEvi both skip the evidence step.
        if (!TextUtils.isEmpty(photoEvi)) {
            apiResult = api.addEvidenceHash(signIndex, signIndex, photoEvi, BioType.FACE_PHOTO_OF_SIGNER,
                    DataType.IMAGE_JPEG);
            Log.e("XSS", "apiResult -- addEvidenceHash：" + apiResult);
            if (apiResult == 0) {
                Log.e("XSS", "apiResult -- addEvidenceHash：" + "成功");
            } else {
                Log.e("XSS", "apiResult -- addEvidenceHash：" + "失败");
            }
        }

        return signer;
    }

    public void finalizeAPI() {
        if (api != null) {
            api.finalizeAPI();
        }
    }

    /**
     * Sets the static certificate algorithm before constructing SignatureAPI, then sets the
     * channel, original content, OCR and listener in that order. Any exception skips the remaining
     * steps and shows a long toast.
     */
    private void init() {
        try {
            // Static field, so the last helper constructed decides the algorithm for the whole
            // process; a null or empty certEncAlgc falls back to RSA.
            AnySignBuild.Default_Cert_EncAlg = TextUtils.isEmpty(mCaParams.certEncAlgc) ? "RSA" : mCaParams.certEncAlgc;
            api = new SignatureAPI(mContext);

            String chanelNo = TextUtils.isEmpty(mCaParams.chanelNo) ? "" : mCaParams.chanelNo;

            apiResult = api.setChannel(chanelNo);
            Log.e("XSS", "apiResult -- setChannel：" + apiResult);

            if (apiResult == 0) {
                Log.e("XSS", "apiResult -- setChannel：" + "成功");
            } else {
                Log.e("XSS", "apiResult -- setChannel：" + "失败");
            }

            // The buffer is sized from available() and filled by one read; the stream closes even
            // if reading throws.
            try (InputStream in = mContext.getResources().openRawResource(R.raw.test_pdf)) {
                bTemplate = new byte[in.available()];
                in.read(bTemplate);
            }

            apiResult = api.setOrigialContent(
                    new OriginalContent(OriginalContentType.CONTENT_TYPE_PDF, bTemplate, mCaParams.orderId));
            Log.e("XSS", "apiResult -- setOrigialContent：" + apiResult);
            BJCAAnySignOCRCapture ocrCapture = new BJCAAnySignOCRCapture();
            // The OCR server can be pointed elsewhere with the system property "galravo.ca.ocr.url".
            ocrCapture.IPAddress = System.getProperty("galravo.ca.ocr.url", "http://203.0.113.10:11203/HWR/RecvServlet");
            ocrCapture.appID = "YOUR_APP_ID";
            ocrCapture.serviceID = "YOUR_SERVICE_ID";
            api.startOCR(ocrCapture);

            Log.e("XSS", "apiResult -- addChachetObj：" + apiResult);

            api.setOnSignatureResultListener(new OnSignatureResultListener() {

                @Override
                public void onSignResult(SignResult signResult) {
                    Log.e("XSS", "onSignResult" + " signIndex : " + signResult.signIndex + "  resultCode : "
                            + signResult.resultCode + "  signType : " + signResult.signType + "  pointStack : "
                            + signResult.pointStack + "  eviPic : " + signResult.eviPic);
                    // Forwards the raw bitmap first, then stores it under curIdNum, replacing any
                    // earlier comment for that ID.
                    if (signResult.signType == SignatureType.SIGN_TYPE_COMMENT) {
                        mICaCallback.onCommentSuccess(signResult.signature);
                        commentBitmapMap.put(curIdNum, signResult.signature);
                        return;
                    }
                    // Only a zero from isReadyToGen leads to packaging; a null or empty request
                    // string counts as a packaging failure.
                    if (api.isReadyToGen() == 0) {
                        String strToJson = (String) api.genSignRequest();
                        if (strToJson != null && !"".equals(strToJson)) {
                            // When nothing is stored for curIdNum, the comment argument is null.
                            // For example, a signer who commented then signed gets both bitmaps,
                            // while a signer who only signed gets a null comment.
                            mICaCallback.onSignSuccess(signResult.signature, commentBitmapMap.containsKey(curIdNum) ? commentBitmapMap.get(curIdNum) : null, strToJson);
                            // Removed only after successful packaging, so after a failure the
                            // comment stays for the next signature result with that ID.
                            commentBitmapMap.remove(curIdNum);
                        } else {
                            mICaCallback.onFailure("打包失败");
                        }

                    } else {
                        // isReadyToGen is called again just to put its code in the message.
                        mICaCallback.onFailure("数据未准备，错误码：" + api.isReadyToGen());
                    }
                }

                @Override
                public void onDismiss(int signIndex, SignatureType signType) {
                    Log.e("XSS", "onDismiss" + " index : " + signIndex + "  signType : " + signType);
                }

                // Cancelling leaves commentBitmapMap untouched, so a stored comment still waits
                // for that ID.
                @Override
                public void onCancel(int signIndex, SignatureType signType) {
                    Log.e("XSS", "onCancel" + " index : " + signIndex + "  signType : " + signType);
                    mICaCallback.onCancel();
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
            Toast.makeText(mContext, "初始化API失败", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Listener outcomes for this helper. onSignSuccess receives the signature, the paired comment
     * or null, and the packaged request string. onCommentSuccess receives only the comment bitmap.
     */
    public interface ICaCallback2 {
        void onCancel();

        void onSignSuccess(Bitmap signBitmap, Bitmap commentBitmap, String packageInfo);

        void onFailure(String msg);

        void onCommentSuccess(Bitmap commentBitmap);
    }
}

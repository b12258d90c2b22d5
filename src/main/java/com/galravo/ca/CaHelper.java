/*
 * Wraps one SignatureAPI session for an Activity. The constructor runs init, which sets the
 * certificate algorithm and channel, loads a bundled PDF as the content to sign, starts OCR
 * capture and installs a single result listener. Callers register an ICaCallback, then open a
 * signature or comment dialog for a chosen index with addSignerAndShow or addCommentAndShow. The
 * listener turns each dialog result into a callback. A comment image is scaled to 570 pixels wide
 * and returned at once. A signature result first packages the sign request, then returns a
 * 200-pixel-wide image with the packaged string. finalizeAPI releases the session.
 */
package com.galravo.ca;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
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

public class CaHelper {

    /**
     * Receives every dialog outcome from the listener installed in init, which calls it without a
     * null check, so addCallback must run before any dialog is shown.
     */
    private ICaCallback mICaCallback;
    private Activity mContext;
    private CaParams mCaParams;
    /**
     * Left null if init throws before the SignatureAPI constructor returns; the public show
     * methods then fail inside their try blocks and show the initialise-first toast instead of
     * throwing.
     */
    private SignatureAPI api;
    /**
     * Last status code from the SDK, overwritten by each call; the code treats 0 as success and
     * shows or logs any other value as an error code.
     */
    private int apiResult;
    /**
     * Raw bytes of the bundled PDF, filled once by init and handed to the SDK as the original
     * content.
     */
    private byte bTemplate[] = null;
    private int mCurrentIndex;

    /**
     * All SDK setup runs synchronously here; init's failure path shows a Toast, so construct on a
     * thread with a Looper such as the UI thread.
     */
    public CaHelper(Activity context, CaParams params) {
        mContext = context;
        mCaParams = params;
        init();
    }

    public void addCallback(ICaCallback callback) {
        mICaCallback = callback;
    }

    /**
     * Registers a signature object for signIndex and opens its dialog; the signed result arrives
     * later through the listener from init, not as a return value. A non-zero code from
     * showSignatureDialog only produces a toast, and any exception, including a null api after a
     * failed init, is caught and reported with the initialise-first toast.
     */
    public void addSignerAndShow(int signIndex, String keyword, String name, String idNum, String label,
                                 String photoEvi) {
        mCurrentIndex = signIndex;
        try {
            addSigner(signIndex, keyword, name, idNum, label, photoEvi);
            apiResult = api.showSignatureDialog(signIndex);

            if (apiResult != 0) {
                Toast.makeText(mContext, "错误码：" + apiResult, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
            Toast.makeText(mContext, "请先初始化API", Toast.LENGTH_SHORT).show();
            exception.printStackTrace();
        }

    }

    /**
     * Builds a handwritten comment object anchored at keyword and opens the comment dialog for
     * signIndex, with commitment passed to the SDK as the comment text. The layout is 21
     * characters per line in 75 by 50 cells, drawn in black at pen size 18.
     */
    public void addCommentAndShow(int signIndex, String keyword, String name, String idNum, String label,
                                  String commitment, String photoEvi) {
        mCurrentIndex = signIndex;
        SignRule kwRule = SignRule.getInstance(SignRule.SignRuleType.TYPE_KEY_WORD);
        // Differs from the keyword rule built in addSigner only in its fourth argument, 1 here and
        // 0 there.
        SignRule.KWRule sKWRule = new SignRule.KWRule(keyword, 0, 0, 1, 0);
        kwRule.setKWRule(sKWRule);
        Signer signer = new Signer(name, idNum, Signer.SignerCardType.TYPE_IDENTITY_CARD);
        CommentObj signObj = new CommentObj(signIndex, kwRule, signer);
        signObj.mass_dlg_type = CommentInputType.Normal;
        signObj.commitment = commitment;
        signObj.mass_words_in_single_line = 21;
        signObj.mass_word_width = 75;
        signObj.mass_word_height = 50;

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


        // Only the SDK calls sit inside the try block; building the comment object above never
        // touches api, so a null api surfaces here as the initialise-first toast.
        try {
            // The registration result is only logged, and the dialog is opened even when it is
            // non-zero.
            apiResult = api.addCommentObj(signObj);
            Log.e("XSS", "apiResult -- addCommentObj：" + apiResult);

            apiResult = api.showCommentDialog(signIndex);

            if (apiResult != 0) {
                Toast.makeText(mContext, "错误码：" + apiResult, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
            Toast.makeText(mContext, "请先初始化API", Toast.LENGTH_SHORT).show();
            exception.printStackTrace();
        }

    }

    /**
     * Builds and registers a SignatureObj for signIndex anchored at keyword, with a 150 by 75
     * signing area, a black pen at size 10 and label as the dialog title. It then attaches
     * photoEvi as face-photo evidence. Every SDK result here overwrites apiResult and is only
     * logged, so a failed registration does not stop the caller from opening the dialog.
     */
    private Signer addSigner(int signIndex, String keyword, String name, String idNum, String label, String photoEvi) {
        SignRule kwRule = SignRule.getInstance(SignRule.SignRuleType.TYPE_KEY_WORD);
        SignRule.KWRule sKWRule = new SignRule.KWRule(keyword, 0, 0, 0, 0);
        kwRule.setKWRule(sKWRule);
        Signer signer = new Signer(name, idNum, Signer.SignerCardType.TYPE_IDENTITY_CARD);
        SignatureObj signObj = new SignatureObj(signIndex, kwRule, signer);
        signObj.single_height = 75;
        signObj.single_width = 150;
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

        // TextUtils.isEmpty treats null and the empty string alike, so either one skips the
        // evidence step; the evidence is filed under signIndex for both index arguments.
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

    /**
     * Skips the release when init never created api.
     */
    public void finalizeAPI() {
        if (api != null) {
            api.finalizeAPI();
        }
    }

    /**
     * The static certificate algorithm is set before SignatureAPI is constructed, and the content,
     * OCR and listener are all in place before the constructor returns. Any exception aborts the
     * remaining steps. For example, a failed PDF read leaves api non-null but with no listener, so
     * dialogs may open without delivering callbacks.
     */
    private void init() {
        try {
            // Default_Cert_EncAlg is a static field, so each helper constructed overwrites it for
            // the whole process; a null or empty certEncAlgc falls back to RSA.
            AnySignBuild.Default_Cert_EncAlg = TextUtils.isEmpty(mCaParams.certEncAlgc) ? "RSA" : mCaParams.certEncAlgc;
            api = new SignatureAPI(mContext);

            // A null chanelNo becomes an empty string before setChannel.
            String chanelNo = TextUtils.isEmpty(mCaParams.chanelNo) ? "" : mCaParams.chanelNo;

            apiResult = api.setChannel(chanelNo);
            Log.e("XSS", "apiResult -- setChannel：" + apiResult);

            if (apiResult == 0) {
                Log.e("XSS", "apiResult -- setChannel：" + "成功");
            } else {
                Log.e("XSS", "apiResult -- setChannel：" + "失败");
            }

            // Sizes the buffer with available() and reads once; try-with-resources closes the raw
            // resource stream even when reading throws.
            try (InputStream in = mContext.getResources().openRawResource(R.raw.test_pdf)) {
                bTemplate = new byte[in.available()];
                in.read(bTemplate);
            }

            // orderId goes to the SDK unchanged alongside the PDF bytes; a non-zero result is only
            // logged.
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

            // One listener serves both the signature and comment dialogs for every index.
            api.setOnSignatureResultListener(new OnSignatureResultListener() {

                @Override
                public void onSignResult(SignResult signResult) {
                    Log.e("XSS", "onSignResult" + " signIndex : " + signResult.signIndex + "  resultCode : "
                            + signResult.resultCode + "  signType : " + signResult.signType + "  pointStack : "
                            + signResult.pointStack + "  eviPic : " + signResult.eviPic);
                    // Comment results return early, so no sign request is generated for them, and
                    // packageInfo is always the empty string.
                    if (signResult.signType == SignatureType.SIGN_TYPE_COMMENT) {
                        Bitmap bitmap = resizeCommentBitmap(signResult.signature);
                        mICaCallback.onCommentSuccess(bitmap, "");
                        return;
                    }
                    // Packaging happens only when isReadyToGen returns 0; the genSignRequest
                    // result is cast to String, and a null or empty result is reported as a
                    // packaging failure.
                    if (api.isReadyToGen() == 0) {
                        String strToJson = (String) api.genSignRequest();
                        if (strToJson != null && !"".equals(strToJson)) {
                            Bitmap bitmap = resizeSignBitmap(signResult.signature);
                            mICaCallback.onSignSuccess(bitmap, strToJson);
                        } else {
                            mICaCallback.onFailure("打包失败");
                        }

                    } else {
                        // isReadyToGen is called a second time so its code can be included in the
                        // failure message.
                        mICaCallback.onFailure("数据未准备，错误码：" + api.isReadyToGen());
                    }
                }

                @Override
                public void onDismiss(int signIndex, SignatureType signType) {
                    Log.e("XSS", "onDismiss" + " index : " + signIndex + "  signType : " + signType);
                }

                // Cancelling forwards to the callback, while a dismissal is only logged.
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
     * Scales uniformly so the output width is 570 pixels while keeping the aspect ratio. For
     * example, a 1140 by 300 image gets a scale of 0.5 and comes out 570 by 150. Math.max keeps
     * the divisor at least 1, and the filter flag smooths the resampling.
     */
    private Bitmap resizeCommentBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int max = Math.max(width, 1);
        float final_scale = (570f / max);
        Matrix matrix = new Matrix();
        matrix.postScale(final_scale, final_scale);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Same scaling with a 200-pixel target width: a 400 by 150 signature scales by 0.5 to 200 by
     * 75, while a 100-wide one is enlarged by a factor of 2.
     */
    private Bitmap resizeSignBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int max = Math.max(width, 1);
        float final_scale = (200f / max);
        Matrix matrix = new Matrix();
        matrix.postScale(final_scale, final_scale);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Outcomes delivered from the SDK listener. packageInfo carries the packaged request string
     * for signatures and is always empty for comments. onFailure receives a readable message, and
     * onCancel fires when a dialog is cancelled.
     */
    public interface ICaCallback {
        void onCancel();

        void onSignSuccess(Bitmap signBitmap, String packageInfo);

        void onFailure(String msg);

        void onCommentSuccess(Bitmap commentBitmap, String packageInfo);
    }
}

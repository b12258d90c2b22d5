// Stand-in for the BJCA AnySign e-signature SDK (SignatureAPI): a signing session over one
// document. Each signature or copied text is written on a signing pad shown in a dialog (确定
// gives the written image, 取消 cancels); once signed, the signing request names the document,
// the signers, the images' and the evidence's hashes. Nothing is sent to a CA from here.
package cn.org.bjca.anysign.android.api.core;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.org.bjca.anysign.android.api.Interface.OnSignatureResultListener;
import cn.org.bjca.anysign.android.api.core.domain.AnySignBuild;
import cn.org.bjca.anysign.android.api.core.domain.BioType;
import cn.org.bjca.anysign.android.api.core.domain.DataType;
import cn.org.bjca.anysign.android.api.core.domain.OriginalContentType;
import cn.org.bjca.anysign.android.api.core.domain.SignResult;
import cn.org.bjca.anysign.android.api.core.domain.SignatureType;
import cn.org.bjca.anysign.android.api.core.util.crypto.HashUtil;
import cn.org.bjca.anysign.config.BJCAAnySignConfigManager;
import cn.org.bjca.anysign.core.BJCAAnySignOCRCapture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class SignatureAPI {
    public static final int ERR_PARAM = 31000001;
    public static final int ERR_NO_OBJECT = 31000002;
    public static final int ERR_NO_CONTENT = 31000003;
    public static final int ERR_NOT_SIGNED = 31000004;
    /** Tags of the signing dialog's views. */
    public static final String TAG_PAD = "bjca_sign_pad", TAG_CONFIRM = "bjca_confirm", TAG_CANCEL = "bjca_cancel", TAG_CLEAR = "bjca_clear";

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Signature> objects = new TreeMap<>();
    private final Set<Integer> signed = new TreeSet<>();
    private String channel;
    private OriginalContent content;
    private BJCAAnySignOCRCapture ocrCapture;
    private OnSignatureResultListener listener;
    private Dialog dialog;

    public SignatureAPI(Activity activity) {
        this.activity = activity;
    }

    public int setChannel(String channel) {
        if (channel == null || channel.isEmpty()) {
            return ERR_PARAM;
        }
        this.channel = channel;
        return 0;
    }

    /** The document: a PDF. */
    public int setOrigialContent(OriginalContent content) {
        if (content == null || content.type != OriginalContentType.CONTENT_TYPE_PDF || content.content == null
                || content.content.length < 5 || !new String(content.content, 0, 5).equals("%PDF-")) {
            return ERR_PARAM;
        }
        this.content = content;
        return 0;
    }

    public int addSignatureObj(SignatureObj obj) {
        return add(obj);
    }

    public int addCommentObj(CommentObj obj) {
        return add(obj);
    }

    private int add(Signature obj) {
        if (obj == null || obj.Signer == null || obj.SignRule == null) {
            return ERR_PARAM;
        }
        objects.put(obj.signIndex, obj);
        signed.remove(obj.signIndex);
        return 0;
    }

    /** Evidence (its hash) for the signature at signIndex. */
    public int addEvidenceHash(int signIndex, int evidenceIndex, String hash, BioType bioType, DataType dataType) {
        Signature obj = objects.get(signIndex);
        return obj == null ? ERR_NO_OBJECT : obj.addEvidence(obj, evidenceIndex, hash, bioType, dataType);
    }

    /** Where written text is recognised, for signatures that ask for it. */
    public int startOCR(BJCAAnySignOCRCapture capture) {
        if (capture == null || capture.IPAddress == null || capture.IPAddress.isEmpty()) {
            return ERR_PARAM;
        }
        ocrCapture = capture;
        return 0;
    }

    public void setOnSignatureResultListener(OnSignatureResultListener listener) {
        this.listener = listener;
    }

    public int showSignatureDialog(int signIndex) {
        Signature obj = objects.get(signIndex);
        if (!(obj instanceof SignatureObj)) {
            return ERR_NO_OBJECT;
        }
        SignatureObj sign = (SignatureObj) obj;
        show(sign, sign.title, null, sign.penColor, sign.penSize, sign.enableSignatureRecording, sign.single_width, sign.single_height);
        return 0;
    }

    public int showCommentDialog(int signIndex) {
        Signature obj = objects.get(signIndex);
        if (!(obj instanceof CommentObj)) {
            return ERR_NO_OBJECT;
        }
        CommentObj comment = (CommentObj) obj;
        show(comment, "请抄录以下内容", comment.commitment, comment.penColor, comment.penSize, true, comment.single_width, comment.single_height);
        return 0;
    }

    /** 0 when the document is set and every necessary signature, and at least one, is written. */
    public int isReadyToGen() {
        if (content == null) {
            return ERR_NO_CONTENT;
        }
        if (signed.isEmpty()) {
            return ERR_NOT_SIGNED;
        }
        for (Signature obj : objects.values()) {
            if (obj instanceof SignatureObj && ((SignatureObj) obj).nessesary && !signed.contains(obj.signIndex)) {
                return ERR_NOT_SIGNED;
            }
        }
        return 0;
    }

    /** The signing request (JSON text), null when not ready. */
    public Object genSignRequest() {
        if (isReadyToGen() != 0) {
            return null;
        }
        try {
            JSONArray signers = new JSONArray();
            for (int index : signed) {
                Signature obj = objects.get(index);
                JSONObject signer = new JSONObject().put("signIndex", index)
                        .put("type", obj instanceof CommentObj ? "comment" : "signature")
                        .put("name", obj.Signer.UName).put("idType", obj.Signer.IDType).put("idNumber", obj.Signer.IDNumber)
                        .put("keyword", obj.SignRule.kwRule == null ? "" : obj.SignRule.kwRule.keyword)
                        .put("imageHash", obj.ContentHash == null ? "" : obj.ContentHash)
                        .put("evidence", new JSONArray(obj.evidence));
                if (obj.Points != null && obj.Points.CertOID != null && obj.Points.CertOID.BioFeature != null
                        && obj.Points.CertOID.BioFeature.Script != null) {
                    signer.put("trackHash", HashUtil.hash(String.valueOf(obj.Points.CertOID.BioFeature.Script.Data).getBytes()))
                            .put("hashAlg", obj.Points.CertOID.Hashalg);
                }
                signers.put(signer);
            }
            return new JSONObject().put("orderId", content.businessId).put("channel", channel)
                    .put("certAlg", AnySignBuild.Default_Cert_EncAlg).put("documentHash", HashUtil.hash(content.content))
                    .put("ocr", ocrCapture == null ? "" : ocrCapture.IPAddress).put("signers", signers).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** Ends the session: the dialog closes, everything added is dropped. */
    public void finalizeAPI() {
        dismissDialog();
        objects.clear();
        signed.clear();
        content = null;
        listener = null;
    }

    // ---- the signing pad ----

    private void show(Signature obj, String title, String textToCopy, int penColor, int penSize, boolean recording, float widthDp, float heightDp) {
        dismissDialog();
        BJCAAnySignConfigManager config = BJCAAnySignConfigManager.getInstance(activity);
        boolean comment = obj instanceof CommentObj;
        SignatureType type = comment ? SignatureType.SIGN_TYPE_COMMENT : SignatureType.SIGN_TYPE_SIGN;
        Dialog d = new Dialog(activity);
        SignatureInputView pad = new SignatureInputView(activity, penColor, penSize, recording,
                config.getFitPxSize(Math.round(widthDp * 2)), config.getFitPxSize(Math.round(heightDp * 2)));
        pad.setTag(TAG_PAD);
        SignatureActivity host = new SignatureActivity(activity, () -> {
            signed.add(obj.signIndex);
            dismissDialog();
        });
        host.signatureInput = pad;
        host.signatureObj = comment ? null : (SignatureObj) obj;
        host.currentSignIndex = obj.signIndex + 200;
        host.signResultListener = listener;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        TextView titleView = new TextView(activity);
        titleView.setText(title == null || title.isEmpty() ? obj.Signer.UName + "，请签名" : title);
        titleView.setGravity(Gravity.CENTER);
        root.addView(titleView);
        if (textToCopy != null) {
            TextView copy = new TextView(activity);
            copy.setText(textToCopy);
            root.addView(copy);
        }
        root.addView(pad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, config.getFitPxSize(Math.round(heightDp * 2))));
        LinearLayout buttons = new LinearLayout(activity);
        root.addView(buttons);
        Button clear = button(buttons, "重写", TAG_CLEAR);
        Button cancel = button(buttons, "取消", TAG_CANCEL);
        Button confirm = button(buttons, "确定", TAG_CONFIRM);
        clear.setOnClickListener(v -> pad.clear());
        cancel.setOnClickListener(v -> {
            dismissDialog();
            if (comment) {
                if (listener != null) {
                    listener.onCancel(obj.signIndex, type);
                }
            } else {
                new SignConfirmListener(host).onCancel();
            }
        });
        confirm.setOnClickListener(v -> {
            if (pad.isEmpty()) {
                Toast.makeText(activity, comment ? "请先抄录" : "请先签名", Toast.LENGTH_SHORT).show();
                return;
            }
            if (comment) {
                SignResult result = new SignResult();
                result.signIndex = obj.signIndex;
                result.signType = type;
                result.resultCode = 0;
                result.pointStack = pad.getmToShow_sign().pointStrackString;
                result.signature = pad.scaleSignature(1f);
                obj.signature = pad.scaleSignature(AnySignBuild.SIG_SCALE_RATIO);
                obj.encodeSignature();
                host.destroy();
                if (listener != null) {
                    listener.onSignResult(result);
                }
            } else {
                new SignConfirmListener(host).onConfirm();
            }
        });
        d.setContentView(root);
        d.setCancelable(false);
        d.setOnDismissListener(di -> {
            if (listener != null) {
                mainHandler.post(() -> listener.onDismiss(obj.signIndex, type));
            }
        });
        dialog = d;
        d.show();
    }

    private Button button(LinearLayout row, String text, String tag) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTag(tag);
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private void dismissDialog() {
        Dialog d = dialog;
        dialog = null;
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
    }
}

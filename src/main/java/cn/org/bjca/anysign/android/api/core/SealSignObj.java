/*
 * Holds the settings and produced data for one seal signature: display options for the signing
 * dialog such as title, pen, size, OCR, camera and video flags, plus the @Expose fields that form
 * the serialised record when Gson is set to include exposed fields only. During confirm the
 * listener stores a bitmap, calls encodeSignature to turn it into Base64 PNG Content, reads it
 * back through getContentBytes for hashing, and adds evidence through addEvidence, which builds
 * the Points and CertOID block on first use. getWriteObj copies the display options into the
 * object the signature board consumes. SignType is kept as the strings "0" or "1" and is read and
 * written through the type getter and setter.
 */
package cn.org.bjca.anysign.android.api.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import cn.org.bjca.anysign.android.api.core.core.bean.seal.SealCertOID;
import cn.org.bjca.anysign.android.api.core.core.bean.seal.SealPlainData;
import cn.org.bjca.anysign.android.api.core.core.bean.signature.Script;
import cn.org.bjca.anysign.android.api.core.domain.AnySignBuild;
import cn.org.bjca.anysign.android.api.core.domain.BJCAAnySignAVType;
import cn.org.bjca.anysign.android.api.core.domain.CommentInputType;
import cn.org.bjca.anysign.android.api.core.domain.Constants;
import cn.org.bjca.anysign.android.api.core.domain.DataType;
import cn.org.bjca.anysign.android.api.core.domain.SignatureType;
import cn.org.bjca.anysign.core.BJCAAnySignAbsSingleInputApi;
import cn.org.bjca.anysign.core.BJCAAnySignSignatureObj;
import cn.org.bjca.anysign.core.domain.BJCASignatureBoardType;

import com.google.gson.annotations.Expose;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SealSignObj {

    public String title;
    public int titleSpanFromOffset;
    public int titleSpanToOffset;
    @Deprecated
    public int single_dialog_width = DEFAULT_DIALOG_WIDTH;
    @Deprecated
    public int single_dialog_height = DEFAULT_DIALOG_HEIGHT;
    /**
     * A value of -1 is not interpreted here; getWriteObj copies it to the board object unchanged.
     */
    public float single_width = -1;
    public float single_height = -1;
    private static final int DEFAULT_DIALOG_WIDTH = 800;
    private static final int DEFAULT_DIALOG_HEIGHT = 600;
    private static final int DEFAULT_MIN_HEIGHT = 120;
    private static final int DEFAULT_MIN_WIDTH = 150;
    private static final int DEFAULT_LINES = 2;
    public BJCASignatureBoardType signatureBoardType = BJCASignatureBoardType.BJCAAnySignWordNumberTransformType;
    public int lines = DEFAULT_LINES;
    protected CommentInputType mass_dlg_type = CommentInputType.WhiteBoard;
    @Deprecated
    public boolean antialias = true;
    public int penColor = Color.BLACK;
    public int penSize = 6;
    public boolean nessesary = true;
    /**
     * Set by the confirm listener and consumed by encodeSignature, which recycles it and resets it
     * to null.
     */
    protected Bitmap signature = null;
    public boolean enableSignatureRecording = true;
    public String distinguishErrorText = "识别失败";
    public boolean isdistinguish = false;
    //	true ： 签名异常后可以识别，false 不可以
    public int ocrErrorTime = 0;
    public boolean isNoBrushes = false;
    //	false 默认有画笔，true : 不显示画笔，不能重新签字只能识别或确定
    public boolean openCamera = false;
    public boolean openFaceDetection = false;
    public String checkfaceMarkedwords = "系统检测不到人脸图像或照片模糊，请重新拍照";
    public boolean isAddEvidence = true;
    public BJCAAnySignAVType bjcaAnySignAVType = BJCAAnySignAVType.BJCAAnySign_AVType_PHOTO;
    /**
     * transient keeps this reference out of both Java and Gson serialisation.
     */
    public transient BJCAAnySignAbsSingleInputApi customSignature;
    public int cameraPreviewWidth = 0;
    public int cameraPreview_X = 0;
    public int cameraPreview_Y = 0;
    public String VideoMsg = "录制结束是否重新开始";
    public int VideoTime = 30;
    @Expose
    @Deprecated
    public boolean IsTSS = false;

    /**
     * Index that getEviIndex returns for photo and video evidence; it starts at 1000, away from
     * index 1 used for the image hash and index 0 used for the script hash.
     */
    private int evidenceIndex = 1000;

    @Expose
    public int signIndex;

    @Expose
    public Signer Signer;
    @Expose
    protected String SignType;
    /**
     * Created on the first addEvidence call, together with its CertOID.
     */
    @Expose
    protected SealPlainData Points;
    /**
     * Base64 PNG without line breaks; it stays null until encodeSignature succeeds.
     */
    @Expose
    protected String Content;
    @Expose
    protected String Format;
    @Expose
    protected ArrayList<SealCommentObj> RemarkArray;
    @Expose
    public Script Script;


    /**
     * Only the index and signer are set here; Points, Content, Script and SignType stay null until
     * the confirm flow or setSignatureType fills them. Signer must be non-null before addEvidence
     * or getWriteObj, which read its fields.
     */
    public SealSignObj(int signIndex, Signer Signer) {
        super();
        this.signIndex = signIndex;
        this.Signer = Signer;

    }


    /**
     * 添加取证材料
     */
    protected int addEvidence(SealSignObj signature, int index, String evidence,
                              DataType evidenceImagetype, String evidenceMethod) {
        // The method works on the passed object, which need not be this one, while the lock below
        // is taken on this.
        if (signature.Points == null) {
            signature.Points = new SealPlainData();
        }
        // CertOID is set up once. Hashalg gets the SHA1 constant for RSA and the SM3 constant for
        // SM2, compared case-insensitively, and any other algorithm leaves it unset. The signer's
        // ID type and number are copied now, so later Signer changes are not reflected.
        if (signature.Points.CertOID == null) {
            signature.Points.CertOID = new SealCertOID();
            signature.Points.CertOID.PROModel = "MSDS";
            signature.Points.CertOID.Version = Constants.SealSign_Point_version;
            if (AnySignBuild.SealSign_Default_Cert_EncAlg.equalsIgnoreCase("RSA")
                    || AnySignBuild.SealSign_Default_Cert_EncAlg == "RSA") {
                signature.Points.CertOID.Hashalg = Constants.SealSign_Default_Point_HashAlg_SHA1;
            } else if (AnySignBuild.SealSign_Default_Cert_EncAlg
                    .equalsIgnoreCase("SM2")
                    || AnySignBuild.SealSign_Default_Cert_EncAlg == "SM2") {
                signature.Points.CertOID.Hashalg = Constants.SealSign_Default_Point_HashAlg_SM3;
            }
            signature.Points.CertOID.IDType = signature.Signer.IDType;
            signature.Points.CertOID.IDNumber = signature.Signer.IDNumber;
        }
        // A null evidence string returns 31010502 and records nothing, although Points and CertOID
        // were already created above; 0 means the hash was stored with EVIDENCEHASH.
        synchronized (this) {
            if (evidence == null)
                return 31010502;
            /**
             * 添加签名取证(hash)
             */
            signature.Points.CertOID
                    .addEvidence(index, evidence, evidenceImagetype,
                            evidenceMethod, SealCertOID.EVIDENCEHASH);
            return 0;
        }
    }

    protected SignatureType getSignatureType() {
        // "0" maps to a plain signature and "1" to a signature with comment, and any other string
        // gives null; SignType must be set before this is called.
        if (SignType.equals("0")
                || SignType == "0") {
            return SignatureType.SIGN_TYPE_SIGN;
        } else if (SignType.equals("1")
                || SignType == "1") {
            return SignatureType.SIGN_TYPE_SIGN_COMMENT;
        }
        return null;
    }

    protected void setSignatureType(SignatureType SignatureType) {
        // Types other than these two leave SignType unchanged.
        switch (SignatureType) {
            case SIGN_TYPE_SIGN:
                SignType = "0";
                break;
            case SIGN_TYPE_SIGN_COMMENT:
                SignType = "1";
                break;
            default:
                break;
        }
    }

    protected void encodeSignature() {
        // A null bitmap leaves Content and Format unchanged.
        if (signature == null)
            return;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 does not affect the output.
            signature.compress(Bitmap.CompressFormat.PNG, 100, baos);
            baos.flush();
            // The bitmap is recycled as soon as it is compressed, so a caller that needs the image
            // later must keep its own copy, as the confirm listener does.
            signature.recycle();
            signature = null;
            /**
             * 使用base64编码
             */
            Content = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            Format = "image/" + "png";
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected byte[] getContentBytes() {
        if (Content == null)
            return null;
        // Decodes with the same NO_WRAP flag used for encoding, giving back the PNG bytes; it
        // returns null when nothing has been encoded.
        return Base64.decode(Content, Base64.NO_WRAP);
    }

    public int getEviIndex() {
        return evidenceIndex;
    }

    /**
     * Builds a new board object from the given signObj rather than from this. The title is copied
     * only when it is non-null and non-empty, and the span offsets only when the end offset is
     * positive, so 0..0 leaves the board's own values.
     */
    public BJCAAnySignSignatureObj getWriteObj(SealSignObj signObj) {

        BJCAAnySignSignatureObj write_obj = new BJCAAnySignSignatureObj();
        write_obj.signName = signObj.Signer.UName;

        write_obj.enableSignatureRecording = signObj.enableSignatureRecording;
        write_obj.penColor = signObj.penColor;


        if (!"".equals(signObj.title)) {
            if (signObj.title != null) {
                write_obj.title = signObj.title;
            }
        }
        if (signObj.titleSpanToOffset > 0) {
            write_obj.titleSpanFromOffset = signObj.titleSpanFromOffset;
            write_obj.titleSpanToOffset = signObj.titleSpanToOffset;
        }
        write_obj.penSize = signObj.penSize;
        write_obj.distinguishErrorText = signObj.distinguishErrorText;
        write_obj.isdistinguish = signObj.isdistinguish;
        write_obj.single_width = signObj.single_width;
        write_obj.single_height = signObj.single_height;
        // The clamp writes back into signObj, so a negative count stays corrected afterwards.
        if (signObj.ocrErrorTime < 0) {
            signObj.ocrErrorTime = 0;
        }
        write_obj.ocrErrorTime = signObj.ocrErrorTime;
        write_obj.isNoBrushes = signObj.isNoBrushes;
        return write_obj;
    }
}

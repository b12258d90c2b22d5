/*
 * Handles the confirm, cancel, dismiss and evidence callbacks of a plain signature dialog in a
 * SignatureActivity, writing into the activity's Signature object and notifying
 * signResultListener. On confirm it first encodes the pen track into the signature's Points
 * through GenUtil, updating existing Points or building new ones, with the screen width and the
 * screen height less a fixed margin. It then renders the bitmap, fits the signature's rule and
 * image size to it, encodes the image, and reports the result, attaching the raw track when one
 * was recorded. Every index given to the listener is currentSignIndex minus 200, and the photo and
 * video callbacks store the media on the result and add hash evidence.
 */
package cn.org.bjca.anysign.android.api.core;

import android.graphics.Bitmap;
import android.util.Log;

import cn.org.bjca.anysign.Interface.BJCAAnySignOnConfirmListener;
import cn.org.bjca.anysign.android.api.core.domain.AnySignBuild;
import cn.org.bjca.anysign.android.api.core.domain.BioType;
import cn.org.bjca.anysign.android.api.core.domain.DataType;
import cn.org.bjca.anysign.android.api.core.domain.SignatureType;
import cn.org.bjca.anysign.android.api.core.util.crypto.HashUtil;
import cn.org.bjca.anysign.android.api.exceptions.AnySignLogger;
import cn.org.bjca.anysign.config.BJCAAnySignConfigManager;
import cn.org.bjca.anysign.core.SignatureShowObj;

class SignConfirmListener implements BJCAAnySignOnConfirmListener {
    final SignatureActivity activity;

    SignConfirmListener(SignatureActivity signatureActivity) {
        activity = signatureActivity;
    }

    @Override
    public void onConfirm() {//签名界面点击签名
        // The missing input and the missing signatureObj are checked separately; only the second
        // is logged.
        if (activity.signatureInput == null) return;
        Signature signature = activity.signatureObj;
//        region signed
        if (activity.signatureObj == null) {
            Log.e("tmp_signatureObj", "tmp_signatureObj为null");
            return;
        }
        BJCAAnySignConfigManager instanceConfigManager = BJCAAnySignConfigManager
                .getInstance(activity);
        int mScreenWidthPixals = instanceConfigManager.getScreenWidthPixals();
        int mScreenHeightPixals = instanceConfigManager.getScreenHeightPixals();
        // The height passed on is reduced by getFitPxSize(100); e.g. on a 1920-pixel screen where
        // that call returns 150, 1770 is used.
        mScreenHeightPixals = mScreenHeightPixals - instanceConfigManager.getFitPxSize(100);
        // The track comes from the built-in view's show object, or from the custom signature
        // object when the activity has one; the count is the number of newline-separated entries
        // in the track string.
        if (activity.customSignObj == null) {
            SignatureShowObj showSign = activity.signatureInput.getmToShow_sign();
            // Existing Points are updated in place; otherwise GenUtil builds a new block, which is
            // assigned to the signature.
            if (signature.Points != null) {
                GenUtil.setEncodedTrackInfo(activity, activity.signatureObj.Signer,
                        signature.Points, showSign.penColor, showSign.pointStrackString,
                        showSign.pointStrackString.toString().split("\n").length,
                        mScreenWidthPixals, mScreenHeightPixals);
            } else {
                signature.Points = GenUtil.getEncodedTrackInfo(activity,
                        activity.signatureObj.Signer, showSign.penColor, showSign.pointStrackString,
                        showSign.pointStrackString.toString().split("\n").length,
                        mScreenWidthPixals, mScreenHeightPixals);
            }
        } else {
            if (signature.Points != null) {
                GenUtil.setEncodedTrackInfo(activity, activity.signatureObj.Signer,
                        signature.Points, activity.customSignObj.penColor,
                        activity.customSignObj.pointStrackString,
                        activity.customSignObj.pointStrackString.toString().split("\n").length,
                        mScreenWidthPixals, mScreenHeightPixals);
            } else {
                signature.Points = GenUtil.getEncodedTrackInfo(activity,
                        activity.signatureObj.Signer, activity.customSignObj.penColor,
                        activity.customSignObj.pointStrackString,
                        activity.customSignObj.pointStrackString.toString().split("\n").length,
                        mScreenWidthPixals, mScreenHeightPixals);
            }
        }
//        endregion
        float scale = this.activity.configManager.getDpToPixalRatio();
        try {
            Bitmap bitmap = null;
            // Same density rule as the seal flow: below 2.9 the stored image is scaled by
            // SIG_SCALE_RATIO, otherwise a 1.0 rendering is copied so the caller gets a bitmap
            // separate from the stored one.
            if (scale < 2.9f) {
                signature.signature = activity.signatureInput.scaleSignature(AnySignBuild.SIG_SCALE_RATIO);
                bitmap = activity.signatureInput.scaleSignature(1.0f);
            } else {
                signature.signature = activity.signatureInput.scaleSignature(1.0f);
                bitmap = signature.signature.copy(Bitmap.Config.ARGB_8888, true);
            }
            // Rule and image size use the dimensions of the 1.0 bitmap, even when the stored image
            // was scaled by SIG_SCALE_RATIO.
            signature.SignRule.fitToImage(
                    activity.configManager, bitmap.getWidth(), bitmap.getHeight());
            signature.ImageSize.setSize(
                    this.activity.configManager, bitmap.getWidth(), bitmap.getHeight());
            signature.encodeSignature();
            if (activity.signResultListener != null) {
                // The reported index is offset by 200, e.g. a currentSignIndex of 201 is reported
                // as 1.
                activity.signResult.signIndex = activity.currentSignIndex - 200;
                activity.signResult.signType = SignatureType.SIGN_TYPE_SIGN;
                activity.signResult.resultCode = 0;
                activity.signResult.signature = bitmap;
                if (activity.customSignObj == null) {
                    SignatureShowObj showSign = activity.signatureInput.getmToShow_sign();
                    // The raw track goes onto the result only when recording is enabled and the
                    // encoded Points hold non-null Script data; otherwise pointStack is left as it
                    // was.
                    if (showSign.enableSignatureRecording) {
                        if (signature.Points != null
                                && signature.Points.CertOID != null
                                && signature.Points.CertOID.BioFeature != null
                                && signature.Points.CertOID.BioFeature.Script != null) {
                            if (signature.Points.CertOID.BioFeature.Script.Data != null) {
                                activity.signResult.pointStack = showSign.pointStrackString;
                            }
                        }
                    }
                    // In both branches destroy is called before the listener is notified.
                    activity.destroy();
                    activity.signResultListener.onSignResult(activity.signResult);
                } else {
                    if (activity.customSignObj.enableSignatureRecording) {
                        if (signature.Points != null
                                && signature.Points.CertOID != null
                                && signature.Points.CertOID.BioFeature != null
                                && signature.Points.CertOID.BioFeature.Script != null) {
                            if (signature.Points.CertOID.BioFeature.Script.Data != null) {
                                activity.signResult.pointStack = activity.customSignObj.pointStrackString;
                            }
                        }
                    }
                    activity.destroy();
                    activity.signResultListener.onSignResult(activity.signResult);
                }
            }
            // Clearing the track, bitmap and input makes a repeated confirm return at the first
            // check.
            signature.pointStrackString = null;
            signature.signature = null;

            activity.signatureInput = null;
        } catch (Throwable e) {
            // OutOfMemoryError is reported with code 31000404 and no new bitmap, and other
            // throwables are only logged when they carry a message. The track encoding above runs
            // before this try, so its exceptions are not caught here.
            if (e.getMessage() != null)
                AnySignLogger.w_full(e.getMessage());
            if (e instanceof OutOfMemoryError) {
                if (activity.signResultListener != null) {
                    activity.signResult.signIndex = activity.currentSignIndex - 200;
                    activity.signResult.signType = SignatureType.SIGN_TYPE_SIGN;
                    activity.signResult.resultCode = 31000404;
                    activity.destroy();
                    activity.signResultListener.onSignResult(activity.signResult);
                }
            }
        }
    }

    @Override
    public void onCancel() {
        // Clearing the input makes any later confirm a no-op.
        activity.signatureInput = null;
        if (activity.signResultListener != null)
            activity.signResultListener.onCancel(activity.currentSignIndex - 200, SignatureType.SIGN_TYPE_SIGN);
    }

    @Override
    public void onDismiss() {
        if (activity.signResultListener != null)
            activity.signResultListener.onDismiss(activity.currentSignIndex - 200, SignatureType.SIGN_TYPE_SIGN);
    }

    @Override
    public void onCameraConfirm(byte[] picdata) {
        // The picture bytes are kept on the result whatever isAddEvidence is. The evidence call
        // passes BioType.SIGNATURE_ACTION_PHOTO and DataType.IMAGE_PNG, the argument order of
        // Signature's addEvidence.
        activity.signResult.eviPic = picdata;
        if (activity.signatureObj.isAddEvidence) {
            String hash = HashUtil.hash(picdata);
            int index = activity.signatureObj.getEviIndex();
            activity.signatureObj.addEvidence(activity.signatureObj, index, hash,
                    (BioType.SIGNATURE_ACTION_PHOTO), DataType.IMAGE_PNG);

        }
    }

    @Override
    public void onVideoConfirm(String videoPath) {
        // A missing result or path is ignored; the hash covers the path string's bytes, not the
        // video file, and is tagged VIDEO_SIGNER_ACTIVE as MP4.
        if (activity.signResult == null || videoPath == null) return;
        activity.signResult.eviVideo = videoPath;
        if (activity.signatureObj.isAddEvidence) {
            String hash = HashUtil.hash(videoPath.getBytes());
            int index = activity.signatureObj.getEviIndex();
            activity.signatureObj.addEvidence(activity.signatureObj, index, hash,
                    (BioType.VIDEO_SIGNER_ACTIVE),
                    DataType.MEDIA_MP4);
        }
    }
}

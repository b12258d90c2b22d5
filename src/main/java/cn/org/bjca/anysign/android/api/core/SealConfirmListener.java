/*
 * Reacts to the user's actions in the seal-signing dialog of a SignatureActivity by filling the
 * activity's SealSignObj and reporting to its sealSignResultListener. On confirm it renders the
 * drawn signature, has the seal object encode it as Base64 PNG, records a hash of that image and
 * of the pen track as evidence, fills the Script block with track data and device fields, and then
 * destroys the activity and passes the result to the listener. The cancel, dismiss, camera and
 * video callbacks either forward to the same listener or add evidence hashes. All state sits on
 * the activity, so this listener reads and clears the activity's fields rather than keeping its
 * own.
 */
package cn.org.bjca.anysign.android.api.core;

import android.graphics.Bitmap;
import android.os.Build;

import cn.org.bjca.anysign.Interface.BJCAAnySignOnConfirmListener;
import cn.org.bjca.anysign.android.api.core.core.bean.seal.SealCertOID;
import cn.org.bjca.anysign.android.api.core.core.bean.signature.Device;
import cn.org.bjca.anysign.android.api.core.core.bean.signature.Script;
import cn.org.bjca.anysign.android.api.core.domain.AnySignBuild;
import cn.org.bjca.anysign.android.api.core.domain.DataType;
import cn.org.bjca.anysign.android.api.core.domain.SignatureType;
import cn.org.bjca.anysign.android.api.core.util.TrackEncoder;
import cn.org.bjca.anysign.android.api.core.util.crypto.HashUtil;
import cn.org.bjca.anysign.android.api.exceptions.AnySignLogger;
import cn.org.bjca.anysign.core.SignatureShowObj;

class SealConfirmListener implements BJCAAnySignOnConfirmListener {
    final SignatureActivity activity;

    SealConfirmListener(SignatureActivity signatureActivity) {
        activity = signatureActivity;
    }

    @Override
    public void onConfirm() {
        // Both the input view and the seal object must exist; without them there is nothing to
        // encode, so the confirm is silently ignored.
        SealSignObj signature = activity.sealSignObj;
        if (activity.signatureInput == null ||
                signature == null)
            return;
        // The density ratio chooses how the images are produced: below 2.9 the stored image is
        // scaled by SIG_SCALE_RATIO and a separate 1.0 rendering goes to the caller; at 2.9 or
        // above one 1.0 rendering is made and copied.
        float scale = this.activity.configManager.getDpToPixalRatio();
        try {
            Bitmap bitmap = null;
            if (scale < 2.9f) {
                signature.signature = activity.signatureInput.scaleSignature(AnySignBuild.SIG_SCALE_RATIO);
                bitmap = activity.signatureInput.scaleSignature(1.0f);
            } else {
                signature.signature = activity.signatureInput.scaleSignature(1.0f);
                // A copy is needed because encodeSignature recycles the stored bitmap, so without
                // it the caller would receive a recycled image.
                bitmap = signature.signature.copy(Bitmap.Config.ARGB_8888, true);
            }
            /** 签章Evi */
            signature.encodeSignature();
            // Hashes the PNG bytes that encodeSignature just put into Content, decoding the Base64
            // back. The hash is recorded as image evidence at the fixed index 1.
            String hash = HashUtil.hash(signature.getContentBytes());
            signature.addEvidence(signature, 1, hash, DataType.IMAGE_PNG, "hash/script");

            /** 签章生物笔式运动信息 */
            if (signature.Script == null) {
                // Script is created only when absent, so a Script set before confirm is kept and
                // filled in.
                signature.Script = new Script();
            }
            // Track data comes from the built-in input view's show object unless the activity
            // holds a custom signature object.
            if (activity.customSignObj == null) {
                // Only the low 24 RGB bits are kept and alpha is dropped, e.g. Color.BLACK
                // (0xFF000000) gives 0 and the string "0".
                int sealcolor = (0xFF000000 | signature.penColor) & 0x00ffffff;
                signature.Script.Color = Integer.toString(sealcolor & 0x00ffffff);
                SignatureShowObj showSign = activity.signatureInput.getmToShow_sign();
                // Without a show object the Script gets no track data or count, and no script hash
                // is added.
                if (showSign != null) {

                    signature.Script.Data = TrackEncoder.encode(showSign.pointStrackString);
                    // Count is the number of newline-separated entries in the track string, e.g.
                    // "a\nb\nc" gives 3; split drops trailing empty entries, so a final newline
                    // adds nothing.
                    signature.Script.Count = String.valueOf(
                            showSign.pointStrackString.toString().split("\n").length);
                    // 签章生物笔式hash
                    String evidenceHash = HashUtil.hash(showSign.pointStrackString.getBytes());
                    // The raw track bytes are hashed and added at index 0 with SCRIPTHASH, which
                    // keeps them apart from the image evidence that addEvidence stores with
                    // EVIDENCEHASH.
                    signature.Points.CertOID
                            .addEvidence(0, evidenceHash, DataType.IMAGE_PNG,
                                    "hash/scriptdata",
                                    SealCertOID.SCRIPTHASH);
                }
            } else {
                // Same encoding as the branch above, with the colour still taken from the seal
                // object but the track taken from the custom signature object.
                int sealcolor = (0xFF000000 | signature.penColor) & 0x00ffffff;
                signature.Script.Color = Integer.toString(sealcolor & 0x00ffffff);
                signature.Script.Data = TrackEncoder.encode(activity.customSignObj.pointStrackString);
                signature.Script.Count = String.valueOf(
                        activity.customSignObj.pointStrackString.toString().split("\n").length);
                // 签章生物笔式hash
                String evidenceHash = HashUtil.hash(activity.customSignObj.pointStrackString.getBytes());
                signature.Points.CertOID
                        .addEvidence(0, evidenceHash, DataType.IMAGE_PNG,
                                "hash/scriptdata",
                                SealCertOID.SCRIPTHASH);
            }
            // Size, driver, pressure and sample-rate fields are fixed constants, not measured;
            // only DeviceID and DeviceName depend on the device.
            signature.Script.Device = new Device();
            signature.Script.Device.Width = 99999;
            signature.Script.Device.Height = 99999;
            signature.Script.Device.DeviceID = GenUtil.getAndroidId(activity);
            signature.Script.Device.DeviceName = "ANDROID_PAD_" + Build.MODEL;
            signature.Script.Device.DriverVer = "Android_miniCoreV2.5.4";
            signature.Script.Device.PressMax = "1024";
            signature.Script.Device.SampleRate = "1024";
            signature.Script.RefHeight = 400;
            signature.Script.RefWidth = 200;
            // A result is reported only when a listener is registered; destroy is called before
            // the listener is notified.
            if (activity.sealSignResultListener != null) {
                activity.sealSignResult.signIndex = activity.currentSignIndex;
                activity.sealSignResult.signType = SignatureType.SIGN_TYPE_SIGN;
                activity.sealSignResult.resultCode = 0;
                activity.sealSignResult.signature = bitmap;
                activity.destroy();
                activity.sealSignResultListener.onSignResult(activity.sealSignResult);
            }
            // Dropping the bitmap and the input view makes a repeated confirm return at the first
            // check.
            signature.signature = null;

            activity.signatureInput = null;
        } catch (Throwable e) {
            // Every Throwable is caught; only OutOfMemoryError reaches the listener, with code
            // 31010404 and no new bitmap, while other failures are only logged, and only when they
            // carry a message.
            if (e.getMessage() != null)
                AnySignLogger.w_full(e.getMessage());
            if (e instanceof OutOfMemoryError) {
                if (activity.sealSignResultListener != null) {
                    activity.sealSignResult.signIndex = activity.currentSignIndex;
                    activity.sealSignResult.signType = SignatureType.SIGN_TYPE_SIGN;
                    activity.sealSignResult.resultCode = 31010404;

                    activity.destroy();
                    activity.sealSignResultListener.onSignResult(activity.sealSignResult);
                }
            }
        }
    }

    @Override
    public void onCancel() {
        // Clearing the input makes any later confirm a no-op.
        activity.signatureInput = null;
        if (activity.sealSignResultListener != null)
            activity.sealSignResultListener.onCancel(activity.currentSignIndex, SignatureType.SIGN_TYPE_SIGN);
    }

    @Override
    public void onDismiss() {
        if (activity.sealSignResultListener != null)
            activity.sealSignResultListener.onDismiss(activity.currentSignIndex, SignatureType.SIGN_TYPE_SIGN);
    }

    @Override
    public void onCameraConfirm(byte[] picdata) {
        // The photo bytes are always kept on the result; their hash becomes evidence only when
        // isAddEvidence is set, at the index from getEviIndex.
        activity.sealSignResult.eviPic = picdata;
        if (activity.sealSignObj.isAddEvidence) {
            String hash = HashUtil.hash(picdata);
            int index = activity.sealSignObj.getEviIndex();
            activity.sealSignObj.addEvidence(activity.sealSignObj, index, hash,
                    (DataType.IMAGE_PNG), "hash/evidence");
        }
    }

    @Override
    public void onVideoConfirm(String videoPath) {
        // This path checks for a missing result or path first; the hash is of the path string's
        // bytes, not of the video file.
        if (activity.sealSignResult == null || videoPath == null) return;
        activity.sealSignResult.eviVideo = videoPath;
        if (activity.sealSignObj.isAddEvidence) {
            String hash = HashUtil.hash(videoPath.getBytes());
            int index = activity.sealSignObj.getEviIndex();
            activity.sealSignObj.addEvidence(activity.sealSignObj, index, hash,
                    (DataType.MEDIA_MP4),
                    "hash/evidence");
        }
    }
}

/*
 * Compares a card photo with a face photo by Base64-encoding both image files and sending them to
 * the server with an order record id. The work runs on a pool thread. facePair only checks
 * canRequest, posts message 1 and queues requestFacePair. File reading, encoding and the network
 * call then all happen off the calling thread. Message 4 for a null result, or message 6 with the
 * result, brings control back to the main thread. On code 0, handleResult passes on the pass flag
 * and the similarity, on 2909 it calls onLoginTimeout, and otherwise onFailure.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;
import android.text.TextUtils;

import com.galravo.base.util.StBase64Util;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IFacePairListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.FacePairResult;

import java.io.File;

/**
 * 人脸比对: sends the card photo and the face photo to the server, which compares them.
 */
public final class FacePairHelper extends BaseHelper {

    /**
     * Also registered in the base, which sends the 9001, 9004 and 9003 failures to it.
     */
    private IFacePairListener mFacePairListener;

    private FacePairHelper(Context context) {
        super(context);
    }

    public static FacePairHelper config(Context context) {
        return new FacePairHelper(context);
    }

    public FacePairHelper addListener(IFacePairListener listener) {
        super.registerListener(listener);
        this.mFacePairListener = listener;
        return this;
    }

    /**
     * A missing path or file goes out as an empty string; the server decides what it accepts.
     */
    private static String toBase64(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return "";
        }
        // A null return from the encoder also becomes an empty string, so the service never
        // receives null from here.
        String base64 = StBase64Util.file2Base64(new File(path));
        return base64 == null ? "" : base64;
    }

    private void requestFacePair(String idCardPhotoPath, String facePhotoPath, long orderRecordId) {
        // Both photos are encoded separately, so one missing file does not stop the other. For
        // example, ("", "/x/face.jpg", 5) sends an empty card image and the encoded face image.
        FacePairResult result = new ServiceImpl(mContext).facePair(toBase64(idCardPhotoPath), toBase64(facePhotoPath), orderRecordId);
        if (result == null) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
        }
    }

    @Override
    protected void handleResult(BaseResult result) {
        // If no listener is set, the comparison result is dropped.
        if (mFacePairListener != null) {
            FacePairResult facePairResult = (FacePairResult) result;
            if (0L == facePairResult.getCode()) {
                mFacePairListener.onSuccess(facePairResult.isPass(), facePairResult.getSimilarity());
            } else if (2909L == facePairResult.getCode()) {
                mFacePairListener.onLoginTimeout();
            } else {
                mFacePairListener.onFailure(facePairResult.getCode(), facePairResult.getMsg());
            }
        }
    }

    /**
     * Does nothing when canRequest() is false. Message 1 is posted before the request is queued.
     */
    public void facePair(String idCardPhotoPath, String facePhotoPath, long orderRecordId) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> requestFacePair(idCardPhotoPath, facePhotoPath, orderRecordId));
        }
    }
}

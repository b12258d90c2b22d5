/*
 * Requests a face-auth hash for a role, photo and order record id on a thread-pool thread, posting
 * START, then COMPLETION with the result or FAILURE on a null result, to the helper's handler.
 * handleResult passes the env id and face hash to onSuccess on code 0, and sends any other code
 * with its message to onFailure.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IGetFaceAuthHashListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.FaceAuthHashResult;

public final class GetFaceAuthHashHelper extends BaseHelper {

    private IGetFaceAuthHashListener mGetFaceAuthHashListener;

    private GetFaceAuthHashHelper(Context context) {
        super(context);
    }

    public static GetFaceAuthHashHelper config(Context context){
        return new GetFaceAuthHashHelper(context);
    }

    private void requestFaceAuthHash(int role, String photoPicture, String orderRecordId) {
        // A new ServiceImpl is built from the helper's context for each request, and a null result
        // becomes a FAILURE message.
        FaceAuthHashResult faceAuthHashResult = new ServiceImpl(mContext).getFaceAuthHash(role, photoPicture, orderRecordId);
        if (faceAuthHashResult == null) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, faceAuthHashResult).sendToTarget();
        }
    }

    public GetFaceAuthHashHelper addListener(IGetFaceAuthHashListener listener) {
        super.registerListener(listener);
        // Kept alongside the base registration, because handleResult needs the typed listener to
        // deliver the two success values.
        mGetFaceAuthHashListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        if (mGetFaceAuthHashListener != null) {
            // The cast holds because requestFaceAuthHash posts only FaceAuthHashResult objects
            // with COMPLETION.
            FaceAuthHashResult faceAuthHashResult = (FaceAuthHashResult) baseResult;
            if (0L == faceAuthHashResult.getCode()) {
                mGetFaceAuthHashListener.onSuccess(faceAuthHashResult.getEnvId(), faceAuthHashResult.getFaceHash());
            } else {
                mGetFaceAuthHashListener.onFailure(faceAuthHashResult.getCode(), faceAuthHashResult.getMsg());
            }
        }
    }

    /**
     * Does nothing when canRequest() is false. Message 1 is posted before the request is queued.
     */
    public void getFaceAuthHash(int role, String photoPicture, String orderRecordId) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            // The request runs asynchronously, and this method returns right after queueing it.
            StThreadPoolUtil.getInstance().execute(
                    () -> requestFaceAuthHash(role, photoPicture, orderRecordId)
            );
        }
    }
}

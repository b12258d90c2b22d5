/*
 * Reads an ID card image, turns it into Base64 with StImageUtil.rotateIdCard2Base64, sends it to
 * the OCR service on a pool thread and passes the result to IPopIdOcrListener. performIdOcr does
 * the work and posts BaseHelper messages, and handleResult maps the result code to a listener
 * call.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;
import android.text.TextUtils;

import com.galravo.base.util.StImageUtil;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IPopIdOcrListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.PopIdOcrResult;

/**
 *         描述:身份证识别辅助类
 */

public class PopIdOcrHelper extends BaseHelper {

    private IPopIdOcrListener mPopIdOcrListener;

    private PopIdOcrHelper(Context context) {
        super(context);
    }

    public static PopIdOcrHelper config(Context context) {
        return new PopIdOcrHelper(context);
    }

    /**
     * A null or empty Base64 string posts FILE_ERROR before any network call; a null service
     * result posts FAILURE; otherwise COMPLETION carries the PopIdOcrResult.
     */
    private void performIdOcr(String idCardImageSrcFilePath) {

        String base64str = StImageUtil.rotateIdCard2Base64(idCardImageSrcFilePath);
        if (TextUtils.isEmpty(base64str)) {
            mHandler.obtainMessage(BaseHandler.FILE_ERROR).sendToTarget();
            return;
        }
        PopIdOcrResult idOcrResult = new ServiceImpl(mContext).idOcr(base64str);

        if (null == idOcrResult) {
            mHandler.obtainMessage(BaseHandler.FAILURE)
                    .sendToTarget();
            return;
        }

        mHandler.obtainMessage(BaseHandler.COMPLETION, idOcrResult).sendToTarget();
    }

    /**
     * Registers with BaseHelper and keeps a typed reference for handleResult; returns this for
     * chaining.
     */
    public PopIdOcrHelper addListener(IPopIdOcrListener idOcrListener) {
        super.registerListener(idOcrListener);
        this.mPopIdOcrListener = idOcrListener;
        return this;
    }

    /**
     * The cast assumes the COMPLETION result came from performIdOcr. Code 0 passes record id, name
     * and citizen id, 2909 goes to onLoginTimeout, and any other code goes to onFailure with the
     * server message.
     */
    @Override
    protected void handleResult(BaseResult result) {
        if (null != mPopIdOcrListener) {
            PopIdOcrResult idOcrResult = (PopIdOcrResult) result;
            if (0L == idOcrResult.getCode()) {
                mPopIdOcrListener.onSuccess(
                        idOcrResult.getRecordId(),
                        idOcrResult.getName(),
                        idOcrResult.getCitizenId());
            } else if (2909L == idOcrResult.getCode()) {
                mPopIdOcrListener.onLoginTimeout();
            } else {
                mPopIdOcrListener.onFailure(idOcrResult.getCode(), idOcrResult.getMsg());
            }
        }
    }

    /**
     * Skipped when canRequest() fails. Message 1 is posted before the OCR work is queued.
     */
    public void idOcr(String idCardImageSrcFilePath) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> performIdOcr(idCardImageSrcFilePath));
        }

    }
}

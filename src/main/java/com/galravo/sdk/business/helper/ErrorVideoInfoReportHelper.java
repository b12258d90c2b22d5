/*
 * Sends an error-video report from a thread-pool thread and posts the outcome to the helper's
 * handler: COMPLETION carrying the result, or FAILURE with no object when the service returns
 * null. handleResult maps the result code to listener calls: 0 is success, 2909 is login timeout,
 * and any other code is a failure with the server message.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IErrorVideoInfoReportListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.ErrorVideoReportResult;

public class ErrorVideoInfoReportHelper extends BaseHelper {

    private IErrorVideoInfoReportListener mErrorVideoInfoReportListener;

    protected ErrorVideoInfoReportHelper(Context context) {
        super(context);
    }

    public static ErrorVideoInfoReportHelper config(Context context){
        return new ErrorVideoInfoReportHelper(context);
    }

    /**
     * Makes the service call on the pool thread and reports back only through mHandler messages,
     * each built with the matching BaseHandler constant.
     */
    private void requestErrorVideoReport(String orderId, long recordingTime, String recordingBeginTime, String deviceType, String deviceVersion, String appVersion) {
        ErrorVideoReportResult errorVideoReportResult = new ServiceImpl(mContext).reportErrorVideoInfo(orderId, recordingTime, recordingBeginTime, deviceType, deviceVersion, appVersion);
        if (errorVideoReportResult == null) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, errorVideoReportResult).sendToTarget();
        }
    }

    public ErrorVideoInfoReportHelper addListener(IErrorVideoInfoReportListener listener) {
        // Registered with the base helper and also kept here as the typed reference that
        // handleResult uses.
        super.registerListener(listener);
        mErrorVideoInfoReportListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        if (mErrorVideoInfoReportListener != null) {
            // The cast assumes only ErrorVideoReportResult objects reach this override, which is
            // what requestErrorVideoReport posts.
            ErrorVideoReportResult errorVideoReportResult = (ErrorVideoReportResult) baseResult;
            if (0L == errorVideoReportResult.getCode()) {
                mErrorVideoInfoReportListener.onSuccess();
            } else if (2909L == errorVideoReportResult.getCode()) {
                mErrorVideoInfoReportListener.onLoginTimeout();
            } else {
                mErrorVideoInfoReportListener.onFailure(errorVideoReportResult.getCode(), errorVideoReportResult.getMsg());
            }
        }
    }

    /**
     * Does nothing when canRequest() is false. Message 1 is posted before the request is queued.
     */
    public void reportErrorVideoInfo(String orderId, long recordingTime, String recordingBeginTime, String deviceType, String deviceVersion, String appVersion) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            // The report runs asynchronously, and this method returns as soon as it is queued.
            StThreadPoolUtil.getInstance().execute(
                    () -> requestErrorVideoReport(orderId, recordingTime, recordingBeginTime, deviceType, deviceVersion, appVersion)
            );
        }
    }
}

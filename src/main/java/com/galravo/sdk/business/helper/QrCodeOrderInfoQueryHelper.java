/*
 * Looks up order information for a scanned QR code string and reports it to an
 * IQrCodeOrderInfoQueryListener. queryQrCodeOrderInfo posts START and runs the service query on a
 * pool thread. A null result posts FAILURE, and any other result is posted with COMPLETION.
 * handleResult casts the result and maps its code to one of three callbacks.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IQrCodeOrderInfoQueryListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.QrCodeOrderInfoQueryResult;

/**
 * 二维码订单信息查询
 */
public final class QrCodeOrderInfoQueryHelper extends BaseHelper {

    private IQrCodeOrderInfoQueryListener mListener;

    private QrCodeOrderInfoQueryHelper(Context context) {
        super(context);
    }

    public static QrCodeOrderInfoQueryHelper config(Context context) {
        return new QrCodeOrderInfoQueryHelper(context);
    }

    /**
     * Stores the typed listener and also hands it to registerListener. Returns this so the query
     * call can be chained after config.
     */
    public QrCodeOrderInfoQueryHelper addListener(IQrCodeOrderInfoQueryListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        if (mListener != null) {
            QrCodeOrderInfoQueryResult result = (QrCodeOrderInfoQueryResult) baseResult;
            if (0L == result.getCode()) {
                // On code 0 the listener receives getData() unchanged. Code 2909 calls
                // onLoginTimeout, and any other code calls onFailure.
                mListener.onSuccess(result.getData());
            } else if (2909L == result.getCode()) {
                mListener.onLoginTimeout();
            } else {
                mListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }

    /**
     * Sends the scanned text as it is. Does nothing while canRequest() is false.
     */
    public void queryQrCodeOrderInfo(String qrCode) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                // qrCode may be any string, including null or empty; no check is made before the
                // service call.
                QrCodeOrderInfoQueryResult result = new ServiceImpl(mContext).queryQrCodeOrderInfo(qrCode);
                if (result == null) {
                    mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
                } else {
                    mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
                }
            });
        }
    }
}

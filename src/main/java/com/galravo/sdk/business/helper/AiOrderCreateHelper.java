/*
 * Sends JSON text describing a new AI order to the server on a pool thread and delivers the
 * outcome on the main thread. The call order is config, then addListener, then createAiOrder. When
 * the device is offline and a listener is set, canRequest reports failure 9001 at once on the
 * calling thread, and no start message is posted. On code 0 the listener receives a flag and the
 * order object from the result; code 2909 goes to onLoginTimeout; any other code is passed on with
 * the server message.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IAiOrderCreateListener;
import com.galravo.sdk.business.result.AiOrderCreateResult;
import com.galravo.sdk.business.result.BaseResult;

/**
 * 创建AI订单(扫码录入)
 */
public final class AiOrderCreateHelper extends BaseHelper {

    private IAiOrderCreateListener mListener;

    private AiOrderCreateHelper(Context context) {
        super(context);
    }

    public static AiOrderCreateHelper config(Context context) {
        return new AiOrderCreateHelper(context);
    }

    public AiOrderCreateHelper addListener(IAiOrderCreateListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        if (mListener != null) {
            AiOrderCreateResult result = (AiOrderCreateResult) baseResult;
            if (0L == result.getCode()) {
                // Both values are read from the result as they are, without any check here.
                mListener.onSuccess(result.isExisted(), result.getOrder());
            } else if (2909L == result.getCode()) {
                mListener.onLoginTimeout();
            } else {
                mListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }

    /**
     * Text that is not a JSON object sends nothing and is reported as a failed request.
     */
    public void createAiOrder(String json) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                // The json string is handed over as given, since this helper does no parsing of
                // its own.
                AiOrderCreateResult result = new ServiceImpl(mContext).createAiOrder(json);
                if (result == null) {
                    mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
                } else {
                    mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
                }
            });
        }
    }
}

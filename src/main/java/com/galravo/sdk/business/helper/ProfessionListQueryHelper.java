/*
 * Loads the profession list from the service and delivers it to an IProfessionListQueryListener.
 * queryProfessionList takes no arguments, posts START and runs getProfessionList on a pool thread.
 * It then posts FAILURE for a null result or COMPLETION carrying it. handleResult reads the
 * result's code to pick one callback.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IProfessionListQueryListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.ProfessionListResult;

/**
 * 职业列表查询
 */
public final class ProfessionListQueryHelper extends BaseHelper {

    private IProfessionListQueryListener mListener;

    private ProfessionListQueryHelper(Context context) {
        super(context);
    }

    public static ProfessionListQueryHelper config(Context context) {
        return new ProfessionListQueryHelper(context);
    }

    /**
     * Must come before queryProfessionList, since handleResult skips everything while mListener is
     * null.
     */
    public ProfessionListQueryHelper addListener(IProfessionListQueryListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        if (mListener != null) {
            ProfessionListResult result = (ProfessionListResult) baseResult;
            if (0L == result.getCode()) {
                // Code 0 passes getProfessionInfoList() through unchecked, 2909 calls
                // onLoginTimeout, and other codes reach onFailure with the server message.
                mListener.onSuccess(result.getProfessionInfoList());
            } else if (2909L == result.getCode()) {
                mListener.onLoginTimeout();
            } else {
                mListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }

    public void queryProfessionList() {
        // Nothing is posted or queued when canRequest() is false.
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                // A fresh ServiceImpl is made for each query.
                ProfessionListResult result = new ServiceImpl(mContext).getProfessionList();
                if (result == null) {
                    mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
                } else {
                    mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
                }
            });
        }
    }
}

/*
 * Fetches recording detail for one AI-recorded order from the server and reports the resulting
 * video to a listener. The public call posts START through the inherited handler and runs the
 * service call on the thread pool. The worker posts FAILURE for a null result, or COMPLETION
 * carrying the result. handleResult maps code 0 to onSuccess with the video, 2909 to
 * onLoginTimeout and any other code to onFailure with the code and message.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IAiOrderRecordDetailQueryListener;
import com.galravo.sdk.business.result.AiOrderRecordDetailQueryResult;
import com.galravo.sdk.business.result.BaseResult;

/**
 * ai录制订单详情录制详情查询
 *
 */

public final class AiOrderRecordDetailQueryHelper extends BaseHelper {

    public static AiOrderRecordDetailQueryHelper config(Context context) {
        return new AiOrderRecordDetailQueryHelper(context);
    }

    private IAiOrderRecordDetailQueryListener mAiOrderRecordDetailQueryListener;

    private AiOrderRecordDetailQueryHelper(Context context) {
        super(context);
    }

    public AiOrderRecordDetailQueryHelper addListener(IAiOrderRecordDetailQueryListener listener) {
        super.registerListener(listener);
        this.mAiOrderRecordDetailQueryListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        if(mAiOrderRecordDetailQueryListener != null) {
            // The cast holds because the only result this helper posts is the one from
            // queryRecordDetailSync.
            AiOrderRecordDetailQueryResult result = (AiOrderRecordDetailQueryResult) baseResult;
            if (0L == result.getCode()) {
                mAiOrderRecordDetailQueryListener.onSuccess(result.getVideo());
            } else if (2909 == result.getCode()) {
                mAiOrderRecordDetailQueryListener.onLoginTimeout();
            } else {
                mAiOrderRecordDetailQueryListener.onFailure(result.getCode(),result.getMsg());
            }
        }
    }

    /**
     * Does nothing while canRequest() is false. local and source are passed to the service
     * unchanged.
     */
    public void queryAiOrderRecordDetail(long orderRecordId,long beginRecordingTime, boolean local,int source) {
        if(canRequest()){
            //开始查询，通知上层
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();

            //抓取详情
            StThreadPoolUtil.getInstance().execute(() -> queryRecordDetailSync(orderRecordId,beginRecordingTime, local,source));
        }
    }

    /**
     * Blocks on the service call on a pool thread. Unlike the list and count helpers, it reads and
     * changes no local files.
     */
    private void queryRecordDetailSync(long orderRecordId, long beginRecordingTime, boolean local, int source) {
        AiOrderRecordDetailQueryResult result = new ServiceImpl(mContext).queryAiOrderRecordDetail(orderRecordId,beginRecordingTime, local,source);
        if (result == null) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
        }
    }

}

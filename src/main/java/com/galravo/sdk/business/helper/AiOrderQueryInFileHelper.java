/*
 * Loads one AI-recorded order for the current user from local files by its record id and gives it
 * to the listener with its videos sorted by begin time. queryOrderInFile posts START, then a pool
 * thread reads and sorts the order and posts COMPLETION. The nested handler delivers both messages
 * to the listener unless the weakly held context has been collected. A missing order reaches the
 * listener as null through onSuccess, not as a failure.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.Video;
import com.galravo.sdk.business.listener.IAiOrderQueryInFileListener;
import com.galravo.sdk.util.AiOrderFileManager;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * ai录制订单详情详情查询(已经保存在本地文件)
 *
 */

public final class AiOrderQueryInFileHelper {

    //查询基本信息句柄
    public static class BaseHandler extends Handler {

        public static final int START = 1;
        public static final int COMPLETION = 2;

        private final WeakReference<Context> reference;
        private final AiOrderQueryInFileHelper mOrderQueryHelper;

        public BaseHandler(Context context, AiOrderQueryInFileHelper helper) {
            this.reference = new WeakReference<>(context);
            this.mOrderQueryHelper = helper;
        }

        @Override
        public void handleMessage(Message msg) {

            if (this.reference.get() == null)
                return;

            switch (msg.what) {
                case START:
                    mOrderQueryHelper.notifyStart();
                    break;
                case COMPLETION:
                    mOrderQueryHelper.notifySuccess((Order) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    private final Context mContext;
    private final BaseHandler mHandler;

    public static AiOrderQueryInFileHelper config(Context context) {
        return new AiOrderQueryInFileHelper(context);
    }

    private IAiOrderQueryInFileListener mAiOrderQueryInFileListener;

    private AiOrderQueryInFileHelper(Context context) {
        this.mContext = context;
        this.mHandler = new BaseHandler(context, this);
    }

    public AiOrderQueryInFileHelper addListener(IAiOrderQueryInFileListener listener) {
        this.mAiOrderQueryInFileListener = listener;
        return this;
    }

    protected void notifySuccess(Order data) {
        //更新界面
        if (mAiOrderQueryInFileListener != null) {
            mAiOrderQueryInFileListener.onSuccess(data);
        }
    }

    protected void notifyStart() {
        //开始拉取，通知上层
        if (mAiOrderQueryInFileListener != null) {
            mAiOrderQueryInFileListener.onStart();
        }
    }

    /**
     * There is no canRequest() gate, so every call posts START and queues a new read.
     */
    public void queryOrderInFile(long orderRecordId) {

        //开始查询，通知上层
        mHandler.obtainMessage(BaseHandler.START).sendToTarget();

        //文件中获取订单数据
        StThreadPoolUtil.getInstance().execute(() -> queryOrderFromFile(orderRecordId));
    }

    private void queryOrderFromFile(long orderRecordId) {
        String username = StSharedPreferenceUtil.getInstance(mContext).getString("username", "");
        // The record id is passed in the same decimal string form that the other helpers give
        // deleteAiOrderDir.
        Order order = AiOrderFileManager.getInstance().queryAiOrder(username, String.valueOf(orderRecordId));
        if (order != null) {
            final List<Video> videoList = order.getVideoList();
            if (videoList != null && !videoList.isEmpty()) {
                //视频列表排序
                Collections.sort(videoList, (video, other) -> (int) (video.getVideoBeginTime() - other.getVideoBeginTime()));
            }
        }
        // Posted even when order is null, so onStart is followed by onSuccess unless the context
        // has been collected.
        mHandler.obtainMessage(BaseHandler.COMPLETION,order).sendToTarget();
    }

}

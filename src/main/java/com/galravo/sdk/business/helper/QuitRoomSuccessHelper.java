/*
 * Sends a leave-room request for a remote recording on a pool thread and reports the server's
 * answer through IQuitRoomSuccessListener. quitRoomSuccess posts START, then quitRoom calls
 * ServiceImpl and posts FAILURE for a null result or COMPLETION with the result. handleResult maps
 * code 0 to onSuccess and any other code to onFailure. Register the listener with addListener
 * before calling quitRoomSuccess.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IQuitRoomSuccessListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.QuitRoomSuccessResult;

/**
 * 离开房间业务类
 */
public final class QuitRoomSuccessHelper extends BaseHelper{

    private IQuitRoomSuccessListener mQuitRoomSuccessListener;

    private QuitRoomSuccessHelper(Context context) {
        super(context);
    }

    /**
     * 离开房间业务操作类
     * @param context 上下文
     * @return 离开房间业务操作类实例
     */
    public static QuitRoomSuccessHelper config(Context context){
        return new QuitRoomSuccessHelper(context);
    }


    /**
     * 离开房间请求
     * @param rciId 远程录制ID
     * @param type 离开类型
     * @param roomId 房间ID
     */
    private void quitRoom(int rciId, int type, int roomId){
        // Runs on the pool thread: the blocking service call happens here, and only messages go
        // back through mHandler.
        QuitRoomSuccessResult quitRoomSuccessResult = new ServiceImpl(mContext).quitRoomSuccess(rciId, type, roomId);
        if(quitRoomSuccessResult == null){
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        }else{
            mHandler.obtainMessage(BaseHandler.COMPLETION, quitRoomSuccessResult).sendToTarget();
        }

    }

    /**
     * 离开房间业务监听回调函数注册接口
     * @param listener 离开房间业务监听回调函数
     */
    public QuitRoomSuccessHelper addListener(IQuitRoomSuccessListener listener){
        // Registers with the base class and also keeps a typed copy, which handleResult needs for
        // onSuccess and onFailure.
        super.registerListener(listener);
        this.mQuitRoomSuccessListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult result) {
        if(mQuitRoomSuccessListener != null){
            // The cast holds because the only result this helper posts with COMPLETION is a
            // QuitRoomSuccessResult.
            QuitRoomSuccessResult quitRoomSuccessResult = (QuitRoomSuccessResult)result;
            // Every non-zero code goes to onFailure with the server's message, 2909 included.
            if(0L == quitRoomSuccessResult.getCode()){
                mQuitRoomSuccessListener.onSuccess();
            }else{
                mQuitRoomSuccessListener.onFailure(quitRoomSuccessResult.getCode(), quitRoomSuccessResult.getMsg());
            }
        }
    }


    /**
     * 离开房间
     */
   public void quitRoomSuccess(int rciId, int type, int roomId){
        // When canRequest() refuses, the call is dropped and no callback follows. Message 1 is
        // posted before the request is queued.
        if(canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> quitRoom(rciId, type, roomId));
        }
    }

}

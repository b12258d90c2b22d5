/*
 * Looks up room details for a recording id on a pool thread and reports them through
 * IRoomInfoQueryListener. queryRoomInfo posts START and queues queryRoom, which calls ServiceImpl
 * and posts FAILURE for a null result or COMPLETION with the result. handleResult passes six room
 * fields to onSuccess for code 0 and calls onFailure for any other code. Register the listener
 * with addListener before querying.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IRoomInfoQueryListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.RoomInfoQueryResult;

/**
 * 查询房间信息业务类
 */
public final class RoomInfoQueryHelper extends BaseHelper{

    private IRoomInfoQueryListener mRoomInfoQueryListener;

    private RoomInfoQueryHelper(Context context) {
        super(context);
    }

    /**
     * 查询房间信息业务操作类
     * @param context 上下文
     * @return 查询房间信息业务操作类实例
     */
    public static RoomInfoQueryHelper config(Context context){
        return new RoomInfoQueryHelper(context);
    }


    /**
     * 查询房间信息请求
     * @param recordId 录制ID
     */
    private void queryRoom(long recordId){
        // Runs on the pool thread; only the resulting message goes back through mHandler.
        RoomInfoQueryResult roomInfoQueryResult = new ServiceImpl(mContext).queryRoomInfo(recordId);
        if(roomInfoQueryResult == null){
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        }else{
            mHandler.obtainMessage(BaseHandler.COMPLETION, roomInfoQueryResult).sendToTarget();
        }

    }

    /**
     * 查询房间信息业务监听回调函数注册接口
     * @param listener 查询房间信息业务监听回调函数
     */
    public RoomInfoQueryHelper addListener(IRoomInfoQueryListener listener){
        // Registers with the base class and also keeps a typed copy for handleResult.
        super.registerListener(listener);
        this.mRoomInfoQueryListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult result) {
        if(mRoomInfoQueryListener != null){
            // The cast holds because COMPLETION is only posted here with a RoomInfoQueryResult.
            RoomInfoQueryResult roomInfoQueryResult = (RoomInfoQueryResult)result;
            if(0L == roomInfoQueryResult.getCode()){
                // Arguments go in this order: roomId, uniqueIdentifier, userSig, privateMapKey,
                // rciId, weChatUrl. The listener's parameters must follow the same order.
                mRoomInfoQueryListener.onSuccess(roomInfoQueryResult.getRoomId(), roomInfoQueryResult.getUniqueIdentifier(), roomInfoQueryResult.getUserSig(), roomInfoQueryResult.getPrivateMapKey(), roomInfoQueryResult.getRciId(), roomInfoQueryResult.getWeChatUrl());
            }else{
                // No code is treated specially: every non-zero code, 2909 included, reaches
                // onFailure.
                mRoomInfoQueryListener.onFailure(roomInfoQueryResult.getCode(), roomInfoQueryResult.getMsg());
            }
        }
    }


    /**
     * 查询房间信息
     * @param recordId 录制ID
     */
    public void queryRoomInfo(long recordId){
        // When canRequest() refuses, the call is dropped with no callback. Message 1 is posted
        // before the request is queued.
        if(canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> queryRoom(recordId));
        }
    }

}

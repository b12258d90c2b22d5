/*
 * Reports to the server that the room identified by rciId has been entered, using a pool thread,
 * and returns the outcome on the main thread. The call order is config, addListener, then
 * enterRoomSuccess. When the device is offline and a listener is set, the call fails at once with
 * 9001 on the calling thread. A null service result becomes a 9004 or 9001 failure. Other results
 * are sorted by code: 0 gives onSuccess with no data, 2909 gives onLoginTimeout, and anything else
 * gives onFailure with the server message.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IEnterRoomSuccessListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.EnterRoomSuccessResult;

/**
 * 进入房间成功上报: tells the server the agent is in the room.
 */
public final class EnterRoomSuccessHelper extends BaseHelper {
    /**
     * The typed copy of the listener that the base also holds, so one object receives all
     * callbacks.
     */
    private IEnterRoomSuccessListener mListener;

    private EnterRoomSuccessHelper(Context context) {
        super(context);
    }

    public static EnterRoomSuccessHelper config(Context context) {
        return new EnterRoomSuccessHelper(context);
    }

    public EnterRoomSuccessHelper addListener(IEnterRoomSuccessListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    /**
     * Dropped when canRequest() refuses; otherwise onStart, then the outcome on the main thread.
     */
    public void enterRoomSuccess(int rciId) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                // The rciId goes to a ServiceImpl built for this call only.
                EnterRoomSuccessResult result = new ServiceImpl(mContext).enterRoomSuccess(rciId);
                if (result == null) {
                    mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
                } else {
                    mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
                }
            });
        }
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        // With no listener the result is discarded.
        if (mListener != null) {
            EnterRoomSuccessResult result = (EnterRoomSuccessResult) baseResult;
            if (0L == result.getCode()) {
                mListener.onSuccess();
            } else if (2909L == result.getCode()) {
                mListener.onLoginTimeout();
            } else {
                mListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }
}

/*
 * Requests a scene selection for an order record off the calling thread and reports the outcome to
 * one listener. selectScene posts START through the inherited handler, then runs fetchScene on a
 * pool thread, which posts FAILURE for a null service result or COMPLETION carrying the result.
 * handleResult turns a result into a success or failure callback, and reports nothing unless
 * addListener was called after config.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.ISelectSceneListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.SelectSceneResult;

public final class SelectSceneHelper extends BaseHelper {

    /**
     * Typed copy of the listener so handleResult can call the scene-specific callbacks; null until
     * addListener runs.
     */
    private ISelectSceneListener mSelectSceneListener;

    private SelectSceneHelper(Context context) {
        super(context);
    }

    public static SelectSceneHelper config(Context context) {
        return new SelectSceneHelper(context);
    }

    /**
     * Registers with BaseHelper as well as keeping the typed copy, and returns this so calls chain
     * after config.
     */
    public SelectSceneHelper addListener(ISelectSceneListener listener) {
        super.registerListener(listener);
        mSelectSceneListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult result) {
        if (mSelectSceneListener != null) {
            // The cast assumes every result handed in is a SelectSceneResult; code 0 means
            // success, and any other code goes to onFailure with the server message.
            SelectSceneResult selectSceneResult = (SelectSceneResult) result;
            if (0 == selectSceneResult.getCode()) {
                mSelectSceneListener.onSuccess();
            } else {
                mSelectSceneListener.onFailure(selectSceneResult.getCode(), selectSceneResult.getMsg());
            }
        }
    }

    public void selectScene(long orderRecordId,int mode ,int isCoverOrderOperate){
        // START is posted on the calling thread before the pool work begins; when canRequest() is
        // false nothing is posted and no callback follows.
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();

            StThreadPoolUtil.getInstance().execute(() -> {
                fetchScene(orderRecordId,mode,isCoverOrderOperate);
            });
        }
    }



    /**
     * Runs on a pool thread. A null service result posts message 4 instead of 6, and orderRecordId is
     * passed as its decimal string.
     */
    private void fetchScene(long orderRecordId,int mode ,int isCoverOrderOperate) {
        SelectSceneResult selectSceneResult =new ServiceImpl(mContext).selectScene(String.valueOf(orderRecordId),mode,isCoverOrderOperate );
        if (null == selectSceneResult) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, selectSceneResult).sendToTarget();
        }
    }
}

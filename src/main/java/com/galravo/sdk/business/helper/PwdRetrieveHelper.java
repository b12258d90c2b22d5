package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IPwdRetrieveListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.PwdRetrieveResult;

/**
 * 忘记密码,重置密码
 */
public final class PwdRetrieveHelper extends BaseHelper {

    private IPwdRetrieveListener mPwdRetrieveListener;

    private PwdRetrieveHelper(Context context) {
        super(context);
    }

    public static PwdRetrieveHelper config(Context context) {
        return new PwdRetrieveHelper(context);
    }

    public PwdRetrieveHelper addListener(IPwdRetrieveListener listener) {
        super.registerListener(listener);
        mPwdRetrieveListener = listener;
        return this;
    }

    /**
     * Only code 0 counts as success; any other code goes to onFailure with the server message.
     */
    @Override
    protected void handleResult(BaseResult result) {
        if (mPwdRetrieveListener != null) {
            if (0 == result.getCode()) {
                mPwdRetrieveListener.onSuccess();
            } else {
                mPwdRetrieveListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }

    /**
     * Does nothing when canRequest() is false. Message 1 is posted before the request is queued.
     */
    public void retrievePwd(String usr, String phoneNum, String validateCode, String newPwd, String deviceNum) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> requestRetrievePwd(usr, phoneNum, validateCode, newPwd, deviceNum));
        }
    }

    /**
     * Runs on a pool thread. A null result posts message 4, any other result message 6.
     */
    private void requestRetrievePwd(String usr, String phoneNum, String validateCode, String newPwd, String deviceNum) {
        PwdRetrieveResult result = new ServiceImpl(mContext).retrievePwd(usr, phoneNum, validateCode, newPwd, deviceNum);
        if (null == result) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
        }
    }
}

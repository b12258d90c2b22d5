package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IUsrActivateListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.UsrActivateResult;

/**
 * 账号激活
 */
public final class UsrActivateHelper extends BaseHelper {

    private IUsrActivateListener mUsrActivateListener;

    private UsrActivateHelper(Context context) {
        super(context);
    }

    public static UsrActivateHelper config(Context context) {
        return new UsrActivateHelper(context);
    }

    public UsrActivateHelper addListener(IUsrActivateListener listener) {
        super.registerListener(listener);
        mUsrActivateListener = listener;
        return this;
    }

    /**
     * Only code 0 counts as success; any other code goes to onFailure with the server message.
     */
    @Override
    protected void handleResult(BaseResult result) {
        if (mUsrActivateListener != null) {
            if (0 == result.getCode()) {
                mUsrActivateListener.onSuccess();
            } else {
                mUsrActivateListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }

    /**
     * Does nothing when canRequest() is false. Message 1 is posted before the request is queued.
     */
    public void activateUsr(String usr, String phoneNum, String validateCode, String pwd) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> requestActivateUsr(usr, phoneNum, validateCode, pwd));
        }
    }

    /**
     * Runs on a pool thread. A null result posts message 4, any other result message 6.
     */
    private void requestActivateUsr(String usr, String phoneNum, String validateCode, String pwd) {
        UsrActivateResult result = new ServiceImpl(mContext).activateUsr(usr, phoneNum, validateCode, pwd);
        if (null == result) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
        }
    }
}

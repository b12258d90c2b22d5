package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.ISmsVerificationCodeSendListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.SmsVerificationCodeSendResult;

/**
 * 发送短信验证码
 */
public final class SmsVerificationCodeSendHelper extends BaseHelper {

    private ISmsVerificationCodeSendListener mSmsVerificationCodeSendListener;

    private SmsVerificationCodeSendHelper(Context context) {
        super(context);
    }

    public static SmsVerificationCodeSendHelper config(Context context) {
        return new SmsVerificationCodeSendHelper(context);
    }

    public SmsVerificationCodeSendHelper addListener(ISmsVerificationCodeSendListener listener) {
        super.registerListener(listener);
        mSmsVerificationCodeSendListener = listener;
        return this;
    }

    /**
     * Only code 0 counts as success; any other code goes to onFailure with the server message.
     */
    @Override
    protected void handleResult(BaseResult result) {
        if (mSmsVerificationCodeSendListener != null) {
            if (0 == result.getCode()) {
                mSmsVerificationCodeSendListener.onSuccess();
            } else {
                mSmsVerificationCodeSendListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }

    /**
     * type 1 is for activating an account, 2 for resetting a password. Does nothing when
     * canRequest() is false. Message 1 is posted before the request is queued.
     */
    public void sendSmsVerificationCode(String phoneNum, int type) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> requestSendSmsVerificationCode(phoneNum, type));
        }
    }

    /**
     * Runs on a pool thread. A null result posts message 4, any other result message 6.
     */
    private void requestSendSmsVerificationCode(String phoneNum, int type) {
        SmsVerificationCodeSendResult result = new ServiceImpl(mContext).sendSmsVerificationCode(phoneNum, type);
        if (null == result) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
        }
    }
}

package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.ILoginListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.LoginResult;

/**
 * 登录
 */
public final class LoginHelper extends BaseHelper {

    private ILoginListener mLoginListener;

    private LoginHelper(Context context) {
        super(context);
    }

    public static LoginHelper config(Context context) {
        return new LoginHelper(context);
    }

    public LoginHelper addListener(ILoginListener listener) {
        super.registerListener(listener);
        mLoginListener = listener;
        return this;
    }

    /**
     * Code 0 passes role, name, token and channel on; the caller decides whether the role may
     * enter and stores the token. Any other code goes to onFailure with the server message.
     */
    @Override
    protected void handleResult(BaseResult result) {
        if (mLoginListener != null) {
            LoginResult loginResult = (LoginResult) result;
            if (0 == loginResult.getCode()) {
                mLoginListener.onSuccess(loginResult.getRole(), loginResult.getName(), loginResult.getToken(), loginResult.getChannel());
            } else {
                mLoginListener.onFailure(loginResult.getCode(), loginResult.getMsg());
            }
        }
    }

    /**
     * Does nothing when canRequest() is false. Message 1 is posted before the request is queued.
     */
    public void login(String usr, String pwd, String deviceNum) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> requestLogin(usr, pwd, deviceNum));
        }
    }

    /**
     * Runs on a pool thread. A null result posts message 4, any other result message 6.
     */
    private void requestLogin(String usr, String pwd, String deviceNum) {
        LoginResult result = new ServiceImpl(mContext).login(usr, pwd, deviceNum);
        if (null == result) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
        }
    }
}

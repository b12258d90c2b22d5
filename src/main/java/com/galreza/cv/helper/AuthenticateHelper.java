/*
 * Runs a model authentication request on a pooled worker thread and reports its outcome to a
 * listener. Callers get an instance from config, attach a listener with addListener, then call
 * authenticate. That method checks the network, posts START and queues requestAuthentication. The
 * worker signs the request, calls the service and posts FAILURE or COMPLETION. The inherited
 * handler then routes COMPLETION back into onCompletion, which splits the result by its code.
 */
package com.galreza.cv.helper;

import android.content.Context;

import com.galreza.cv.encrypt.StAiKeyUtil;
import com.galreza.cv.encrypt.StHmacEncryption;
import com.galreza.cv.entity.ModelType;
import com.galreza.cv.impl.ServiceImpl;
import com.galreza.cv.result.AuthenticateResult;
import com.galreza.cv.result.BaseResult;
import com.galravo.base.business.listener.IStBaseListener;
import com.galravo.base.util.StAppUtil;
import com.galravo.base.util.StThreadPoolUtil;

/**
 * 授权认证
 */
public final class AuthenticateHelper extends BaseHelper {
    private final Context mContext;
    /**
     * Kept beside the base listener so onCompletion can call the two-argument onSuccess that the
     * base type lacks.
     */
    private IAuthenticateListener mListener;

    private AuthenticateHelper(Context context) {
        super(context);
        this.mContext = context;
    }

    public static AuthenticateHelper config(Context context) {
        return new AuthenticateHelper(context);
    }

    private void requestAuthentication(ModelType modelType, String aiModelId) {
        String metaData = StAiKeyUtil.getMetaData(mContext);
        String packageName = StAppUtil.getPackageName(mContext);
        long timestamp = System.currentTimeMillis();
        // For package "a.b", model id "m1" and timestamp 1000, this gives "a.b-", then the model
        // type's toString, then "-m1-1000".
        String signValue = packageName + "-" + modelType + "-" + aiModelId + "-" + timestamp;
        String signature = StHmacEncryption.encryptHMAC(signValue, "serverSecurityCode");
        AuthenticateResult result = new ServiceImpl(mContext).authenticate(metaData, packageName, timestamp, modelType, aiModelId, signature);
        // A null result is reported as a network failure, which BaseHelper turns into code 9004 or
        // 9001 depending on connectivity at that moment.
        if (null == result) {
            handler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            handler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
        }
    }

    public AuthenticateHelper addListener(IAuthenticateListener listener) {
        // Without this call, checkNetwork skips the connectivity check and every result or failure
        // is dropped.
        super.setListener(listener);
        this.mListener = listener;
        return this;
    }

    public void authenticate(final ModelType modelType, final String aiModelId) {
        // On false, the listener has already received 9001, and no START is posted.
        if (checkNetwork()) {
            handler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> requestAuthentication(modelType, aiModelId));
        }
    }

    @Override
    protected void onCompletion(BaseResult baseResult) {
        if (null != mListener) {
            AuthenticateResult authenticateResult = (AuthenticateResult) baseResult;
            // Only code 0 counts as success; any other code is passed on with the server's
            // message.
            if (0 == authenticateResult.getCode()) {
                mListener.onSuccess(authenticateResult.getServerSecurityCode(), authenticateResult.getAiModelMd5());
            } else {
                mListener.onFailure(authenticateResult.getCode(), authenticateResult.getMsg());
            }
        }
    }

    public interface IAuthenticateListener extends IStBaseListener {
        /**
         * 成功
         *
         * @param serverSecurityCode 服务器端的的秘钥
         * @param aiModelMd5         服务器端的md5
         */
        void onSuccess(String serverSecurityCode, String aiModelMd5);
    }
}

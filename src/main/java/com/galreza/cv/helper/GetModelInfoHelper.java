/*
 * Fetches an AI model's download URL and MD5 on a pooled worker thread and hands them to a
 * listener. The usual order is config, then addListener, then getModelInfo. getModelInfo checks
 * the network, posts START and queues requestModelInfo. The worker signs the request and calls the
 * service with the access token, then posts FAILURE for a null result or COMPLETION with the
 * result. The inherited handler passes COMPLETION back into onCompletion, which checks the result
 * code.
 */
package com.galreza.cv.helper;

import android.content.Context;

import com.galreza.cv.encrypt.StAiKeyUtil;
import com.galreza.cv.encrypt.StHmacEncryption;
import com.galreza.cv.entity.ModelType;
import com.galreza.cv.impl.ServiceImpl;
import com.galreza.cv.result.BaseResult;
import com.galreza.cv.result.ModelInfoResult;
import com.galravo.base.business.listener.IStBaseListener;
import com.galravo.base.util.StAppUtil;
import com.galravo.base.util.StThreadPoolUtil;

/**
 * AI模型信息
 */
public final class GetModelInfoHelper extends BaseHelper {
    private Context mContext;
    /**
     * Kept alongside the base listener so onCompletion can call the URL-and-MD5 onSuccess.
     */
    private IGetModelInfoListener mListener;

    private GetModelInfoHelper(Context context) {
        super(context);
        this.mContext = context;
    }

    public static GetModelInfoHelper config(Context context) {
        return new GetModelInfoHelper(context);
    }

    private void requestModelInfo(ModelType modelType, String aiModelId, String accessToken) {
        String metaData = StAiKeyUtil.getMetaData(mContext);
        String packageName = StAppUtil.getPackageName(mContext);
        long timestamp = System.currentTimeMillis();
        // The signed string covers only package, model type, model id and timestamp; the access
        // token travels unsigned.
        String signValue = packageName + "-" + modelType + "-" + aiModelId + "-" + timestamp;
        String signature = StHmacEncryption.encryptHMAC(signValue, "serverSecurityCode");

        ModelInfoResult result = new ServiceImpl(mContext).getModelInfo(metaData, accessToken, packageName, timestamp, modelType, aiModelId, signature);
        // A null result is reported through the base handler as a network timeout or no-network
        // error.
        if (null == result) {
            handler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            handler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
        }
    }

    public GetModelInfoHelper addListener(IGetModelInfoListener listener) {
        super.setListener(listener);
        this.mListener = listener;
        return this;
    }

    @Override
    protected void onCompletion(BaseResult baseResult) {
        if (null != mListener) {
            ModelInfoResult modelInfoResult = (ModelInfoResult) baseResult;
            // Code 0 alone means success; any other code is forwarded with the server's message.
            if (0 == modelInfoResult.getCode()) {
                mListener.onSuccess(modelInfoResult.getAiModelUrl(), modelInfoResult.getAiModelMd5());
            } else {
                mListener.onFailure(modelInfoResult.getCode(), modelInfoResult.getMsg());
            }
        }
    }

    /**
     * The access token comes first here but last in requestModelInfo, so argument order matters
     * when changing either method.
     */
    public void getModelInfo(final String accessToken, final ModelType modelType, final String aiModelId) {
        // If offline with a listener set, 9001 has already been reported and no request is queued.
        if (checkNetwork()) {
            handler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> requestModelInfo(modelType, aiModelId, accessToken));
        }
    }

    public interface IGetModelInfoListener extends IStBaseListener {
        /**
         * 成功
         *
         * @param url      AI模型Url
         * @param aiModeMd 模型MD5
         */
        void onSuccess(String url, String aiModeMd);
    }
}

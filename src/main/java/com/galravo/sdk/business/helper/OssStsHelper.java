/*
 * Requests temporary OSS credentials and upload paths from the server on a pool thread and
 * delivers them on the main thread. The call order is config, then addListener, then queryOssSts.
 * A null service result is reported as a network failure. On code 0 the listener receives the key
 * id, the key secret, the security token, the bucket name, the endpoint and the video URLs, all
 * read from the result. Code 2909 gives onLoginTimeout, and any other code gives onFailure.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IOssStsListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.OssStsResult;

/**
 * 获取OSS临时凭证和上传路径
 */
public final class OssStsHelper extends BaseHelper {

    /**
     * A typed copy of the listener held by the base, so the base's failure reports and these
     * callbacks reach the same object.
     */
    private IOssStsListener mListener;

    private OssStsHelper(Context context) {
        super(context);
    }

    public static OssStsHelper config(Context context) {
        return new OssStsHelper(context);
    }

    public OssStsHelper addListener(IOssStsListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        if (mListener != null) {
            OssStsResult result = (OssStsResult) baseResult;
            if (0L == result.getCode()) {
                // The six values are passed on without any check here, so a missing field reaches
                // the listener as whatever the result getter returns.
                mListener.onSuccess(result.getAccessKeyId(), result.getAccessKeySecret(), result.getSecurityToken(),
                        result.getBucketName(), result.getEndpoint(), result.getVideoUrls());
            } else if (2909L == result.getCode()) {
                mListener.onLoginTimeout();
            } else {
                mListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }

    /**
     * Asks for credentials and count upload paths. Does nothing while canRequest() is false.
     */
    public void queryOssSts(int count) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                // count goes to the service unchanged; zero or negative values are not checked
                // here.
                OssStsResult result = new ServiceImpl(mContext).queryOssSts(count);
                if (result == null) {
                    mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
                } else {
                    mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
                }
            });
        }
    }
}

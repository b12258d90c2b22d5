package com.galravo.sdk.business.helper;

import android.content.Context;
import android.content.pm.PackageManager;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IVersionUpdateListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.VersionUpdateResult;

/**
 * 检查更新
 */
public final class VersionUpdateHelper extends BaseHelper {

    private IVersionUpdateListener mVersionUpdateListener;

    private VersionUpdateHelper(Context context) {
        super(context);
    }

    public static VersionUpdateHelper config(Context context) {
        return new VersionUpdateHelper(context);
    }

    public VersionUpdateHelper addListener(IVersionUpdateListener listener) {
        super.registerListener(listener);
        mVersionUpdateListener = listener;
        return this;
    }

    /**
     * On code 0 the listener gets getResourceInfo first, then haveUpdate when the server's
     * versionCode is newer than the installed one, else noUpdate. Any other code goes to
     * onFailure with the server message.
     */
    @Override
    protected void handleResult(BaseResult result) {
        VersionUpdateResult versionUpdateResult = (VersionUpdateResult) result;
        if (mVersionUpdateListener != null) {
            if (0 == versionUpdateResult.getCode()) {
                mVersionUpdateListener.getResourceInfo(versionUpdateResult.getAiFileUrl(), versionUpdateResult.getAiFileMd5(),
                        versionUpdateResult.getAsrFileUrl(), versionUpdateResult.getAsrFileMd5());
                if (versionUpdateResult.getVersionCode() > getInstalledVersionCode()) {
                    mVersionUpdateListener.haveUpdate(versionUpdateResult.getUrl(), versionUpdateResult.getMd5());
                } else {
                    mVersionUpdateListener.noUpdate();
                }
            } else {
                mVersionUpdateListener.onFailure(versionUpdateResult.getCode(), versionUpdateResult.getMsg());
            }
        }
    }

    /**
     * The request carries no app version, so the decision is made here against the installed
     * versionCode.
     */
    private long getInstalledVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Does nothing when canRequest() is false. Message 1 is posted before the request is queued.
     */
    public void checkUpdate(String deviceId) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> requestCheckUpdate(deviceId));
        }
    }

    /**
     * Runs on a pool thread. A null result posts message 4, any other result message 6.
     */
    private void requestCheckUpdate(String deviceId) {
        VersionUpdateResult result = new ServiceImpl(mContext).checkUpdate(deviceId);
        if (null == result) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
        }
    }
}

package com.galravo.sdk.business.helper;

import android.content.Context;
import android.text.TextUtils;

import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IResourceZipFileDownloadListener;

import java.io.File;

/**
 * 资源包下载：the AI resource zip (model and ASR files) from the address the last version check
 * gave (prefs "aiFileUrl", kept by the login screen).
 */
public final class ResourceZipFileDownloadHelper extends BaseHelper {

    private IResourceZipFileDownloadListener mResourceZipFileDownloadListener;

    private ResourceZipFileDownloadHelper(Context context) {
        super(context);
    }

    public static ResourceZipFileDownloadHelper config(Context context) {
        return new ResourceZipFileDownloadHelper(context);
    }

    public ResourceZipFileDownloadHelper addListener(IResourceZipFileDownloadListener listener) {
        super.registerListener(listener);
        mResourceZipFileDownloadListener = listener;
        return this;
    }

    /**
     * Does nothing when canRequest() or checkParam(targetFilePath) fails. Without an address from
     * the version check it fails at once. Message 1 is posted before the download is queued.
     */
    public void downloadResourceZipFile(String targetFilePath) {
        if (canRequest() && checkParam(targetFilePath)) {
            String resourceFileUrl = StSharedPreferenceUtil.getInstance(mContext).getString("aiFileUrl", "");
            if (TextUtils.isEmpty(resourceFileUrl)) {
                if (null != mResourceZipFileDownloadListener) {
                    mResourceZipFileDownloadListener.onFailure(9003L, "资源包地址获取失败，请重新登录");
                }
                return;
            }
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> performDownload(targetFilePath, resourceFileUrl));
        }
    }

    /**
     * Runs on a pool thread. Progress is posted as message 2 and the outcome as 3 or 4.
     */
    private void performDownload(String targetFilePath, String resourceFileUrl) {
        boolean isSuccess = new ServiceImpl(mContext).downloadResourceFile(new File(targetFilePath), resourceFileUrl,
                progress -> mHandler.obtainMessage(BaseHandler.PROGRESS, progress).sendToTarget());
        if (isSuccess) {
            mHandler.obtainMessage(BaseHandler.SUCCESS).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        }
    }

    @Override
    protected void onProgress(int progress) {
        if (null != mResourceZipFileDownloadListener) {
            mResourceZipFileDownloadListener.onProgress(progress);
        }
    }

    @Override
    protected void onSuccess() {
        if (null != mResourceZipFileDownloadListener) {
            mResourceZipFileDownloadListener.onSuccess();
        }
    }
}

/*
 * Uploads a batch of order videos to Alibaba Cloud OSS as resumable uploads and reports each
 * video's start, progress, success and failure to one IOssVideoUploadListener. The public
 * uploadVideos stores the batch and asks OssStsHelper for temporary credentials, a bucket, an
 * endpoint and an array of target paths. The STS success callback fills the shared fields and
 * starts the private uploadVideos, which builds the OSS client and calls uploadToOss for each
 * entry. SDK callbacks update per-order state in BaseVideoStatusManager and post messages 8, 9 or
 * 10 to OssUploadHandler, which calls the matching listener method. Started tasks are kept by
 * record id so cancelUpload can stop them.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.galravo.base.log.CLog;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.UploadInfo;
import com.galravo.sdk.business.listener.IOssStsListener;
import com.galravo.sdk.business.listener.IOssVideoUploadListener;
import com.galravo.sdk.business.manager.BaseVideoStatusManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OssVideoUploadHelper extends BaseHelper {

    /**
     * Per-order store of OSS path, success flag and progress, always addressed by
     * getKey(uploadInfo); it lets uploadToOss skip an order already marked successful and lets
     * uploadVideos keep a path that is already set.
     */
    private final BaseVideoStatusManager mBaseVideoStatusManager;
    private final OssUploadHandler mOssUploadHandler;
    /**
     * Keyed by the order record id as a string; a second upload for the same id replaces the
     * earlier entry, so cancelUpload then reaches only the newest task.
     */
    private final Map<String, OSSAsyncTask> ossAsyncTaskMap = new HashMap<>();
    /**
     * Set only by the STS onSuccess callback; initOssService and uploadToOss read them, so neither
     * may run before that callback.
     */
    private String mAccessKeyId, mAccessKeySecret, mSecurityToken, mBucketName, mEndpoint;
    private SparseArray<UploadInfo> orderUploadInfoSparseArray;
    private OSS mOss;
    /**
     * Target object paths, matched to orderUploadInfoSparseArray by position i, not by array key.
     */
    private String[] mVideoUrls;
    private IOssVideoUploadListener iOssVideoUploadListener;

    private OssVideoUploadHelper(Context context) {
        super(context);
        mBaseVideoStatusManager = new BaseVideoStatusManager(context);
        // Gives the calling thread a Looper when it has none, before OssUploadHandler is created
        // on that thread.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        mOssUploadHandler = new OssUploadHandler(context, this);
    }

    public static OssVideoUploadHelper config(Context context) {
        return new OssVideoUploadHelper(context);
    }

    private String getOrderOssPath(String orderKey) {
        return mBaseVideoStatusManager.getOrderOssPath(orderKey);
    }

    /**
     * Needs the endpoint and the three credential values from the STS callback; each call replaces
     * mOss with a new client. Connect and socket timeouts are 15 s, at most 5 requests run at
     * once, and a failed request is retried at most 2 times.
     */
    private void initOssService() {
        ClientConfiguration ossConfig = new ClientConfiguration();
        ossConfig.setConnectionTimeout(15000);
        ossConfig.setSocketTimeout(15000);
        ossConfig.setMaxConcurrentRequest(5);
        ossConfig.setMaxErrorRetry(2);
        OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(mAccessKeyId, mAccessKeySecret, mSecurityToken);
        mOss = new OSSClient(mContext, mEndpoint, credentialProvider, ossConfig);
        OSSLog.enableLog();
    }

    private boolean isOrderVideoUploadSuccess(UploadInfo uploadInfo) {
        return mBaseVideoStatusManager.isOrderVideoUploadSuccess(mBaseVideoStatusManager.getKey(uploadInfo));
    }

    private void onOrderFailure(UploadInfo uploadInfo) {
        if (null != iOssVideoUploadListener) {
            iOssVideoUploadListener.onUploadFailure(uploadInfo);
        }
    }

    private void onOrderProgress(UploadInfo uploadInfo) {
        if (null != iOssVideoUploadListener) {
            iOssVideoUploadListener.onUploadProgress(uploadInfo);
        }
    }

    private void onOrderSuccess(UploadInfo uploadInfo) {
        if (null != iOssVideoUploadListener) {
            iOssVideoUploadListener.onUploadSuccess(uploadInfo);
        }
    }

    /**
     * STS failure and login timeout go straight to the listener. On success the returned values
     * are stored in the fields before the private uploadVideos runs, because it and uploadToOss
     * read them.
     */
    private void queryOssSts(int recordIdCount) {
        OssStsHelper.config(mContext)
                .addListener(new IOssStsListener() {
                    @Override
                    public void onFailure(long code, String msg) {
                        if (null != iOssVideoUploadListener) {
                            iOssVideoUploadListener.onFailure(code, msg);
                        }
                    }

                    @Override
                    public void onLoginTimeout() {
                        if (null != iOssVideoUploadListener) {
                            iOssVideoUploadListener.onLoginTimeout();
                        }
                    }

                    @Override
                    public void onStart() {
                        if (null != iOssVideoUploadListener) {
                        }
                    }

                    @Override
                    public void onSuccess(String accessKeyId, String accessKeySecret, String securityToken, String bucketName, String endpoint, String[] videoUrls) {
                        mAccessKeyId = accessKeyId;
                        mAccessKeySecret = accessKeySecret;
                        mSecurityToken = securityToken;
                        mBucketName = bucketName;
                        mEndpoint = endpoint;
                        mVideoUrls = videoUrls;
                        uploadVideos();
                    }
                }).queryOssSts(recordIdCount);
    }

    private void setOrderOssPath(String orderKey, String orderOssPath) {
        mBaseVideoStatusManager.setOrderOssPath(orderKey, orderOssPath);
    }

    /**
     * onUploadStart is called first, even for an order that is then skipped as already uploaded.
     */
    private void uploadToOss(final UploadInfo uploadInfo,
                             String orderVideoOssPath) {

        if (null != iOssVideoUploadListener) {
            iOssVideoUploadListener.onUploadStart(uploadInfo);
        }

        // When a listener is set, an order already marked successful gets its stored path,
        // progress 99 and an immediate onUploadSuccess; in every case it returns without a request
        // or a stored task.
        if (isOrderVideoUploadSuccess(uploadInfo)) {
            // 如果上传成功的，直接返回
            if (null != iOssVideoUploadListener) {
                uploadInfo.setVideoOssUrl(getOrderOssPath(mBaseVideoStatusManager.getKey(uploadInfo)))
                        .setProgress(99);
                iOssVideoUploadListener.onUploadSuccess(uploadInfo);
            }
            return;
        }

        // Resume records are kept in oss_record under the external storage root, created on first
        // use, and passed to the request below.
        String recordDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/oss_record/";
        File recordDirFile = new File(recordDir);
        if (!recordDirFile.exists()) {
            recordDirFile.mkdirs();
        }

        // 创建断点上传请求，参数中给出断点记录文件的保存位置，需是一个文件夹的绝对路径
        ResumableUploadRequest request = new ResumableUploadRequest(
                mBucketName,
                orderVideoOssPath,
                uploadInfo.getSrcFile().getAbsolutePath(),
                recordDirFile.getAbsolutePath());
        // 取消上传时不删除断点记录
        request.setDeleteUploadOnCancelling(false);
        // 断点上传进度回调
        request.setProgressCallback((uploadRequest, currentSize, totalSize) ->
                reportUploadProgress(uploadInfo, (ResumableUploadRequest) uploadRequest, currentSize, totalSize));
        // 异步调用断点上传。
        OSSAsyncTask task = mOss.asyncResumableUpload(request, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
            @Override
            public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                // On success the stored path becomes the video URL, the order is marked
                // successful, and message 9 hands it to onOrderSuccess through the handler.
                CLog.e(uploadInfo.getCustomerName() + " 上传成功");
                uploadInfo.setVideoOssUrl(getOrderOssPath(mBaseVideoStatusManager.getKey(uploadInfo))).setInterrupted(false);
                setOrderVideoUploadStatus(mBaseVideoStatusManager.getKey(uploadInfo), true);
                mOssUploadHandler.obtainMessage(9, uploadInfo).sendToTarget();
            }

            @Override
            public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {

                // A client exception leaves the interrupted flag false and a service exception
                // sets it true; if both are present the service branch runs last and wins. A 403
                // status also calls resetOrderVideoUploadStatus for the order.
                CLog.e(uploadInfo.getCustomerName() + " onFailure");
                if (clientException != null) {
                    // 本地异常如网络异常等
                    CLog.e(clientException.getMessage());
                    uploadInfo.setInterrupted(false);
                }
                if (serviceException != null) {
                    // 服务异常
                    CLog.e(serviceException.getRawMessage());
                    uploadInfo.setInterrupted(true);
                    if (403 == serviceException.getStatusCode()) {
                        resetOrderVideoUploadStatus(uploadInfo);
                    }
                }
                // Every failure, whatever its cause, marks the order unsuccessful and posts
                // message 10 for onOrderFailure.
                setOrderVideoUploadStatus(mBaseVideoStatusManager.getKey(uploadInfo), false);
                mOssUploadHandler.obtainMessage(10, uploadInfo).sendToTarget();
            }
        });
        ossAsyncTaskMap.put("" + uploadInfo.getOrderRecordId(), task);
    }

    /**
     * Percent is currentSize * 100 / totalSize in integer division, e.g. 512 of 1024 bytes gives
     * 50; a full 100 is lowered to 99, the same value set for an already uploaded order. The value
     * is saved in the status manager before message 8 reaches onOrderProgress.
     */
    private void reportUploadProgress(UploadInfo uploadInfo, ResumableUploadRequest request, long currentSize, long totalSize) {
        int percent = (int) ((currentSize * 100) / totalSize);
        if (percent == 100) {
            percent = 99;
        }
        CLog.e(uploadInfo.getCustomerName() + " 上传进度：" + percent);

        uploadInfo.setProgress(percent)
                .setInterrupted(false);
        setOrderVideoUploadedProgress(mBaseVideoStatusManager.getKey(uploadInfo), percent);

        mOssUploadHandler.obtainMessage(8, uploadInfo).sendToTarget();
    }

    /**
     * Registers with BaseHelper and keeps its own reference for the on* methods and the STS
     * callbacks; returns this for chaining.
     */
    public OssVideoUploadHelper addListener(IOssVideoUploadListener ossVideoUploadListener) {
        super.registerListener(ossVideoUploadListener);
        iOssVideoUploadListener = ossVideoUploadListener;
        return this;
    }

    /**
     * Calls cancel on every stored task and reports onCancelSuccess right away, without waiting
     * for the tasks to stop; setDeleteUploadOnCancelling(false) on each request keeps its resume
     * records.
     */
    public void cancelUpload() {
        Set<Map.Entry<String, OSSAsyncTask>> entrySet = ossAsyncTaskMap.entrySet();
        for (Map.Entry<String, OSSAsyncTask> entry : entrySet) {
            OSSAsyncTask task = entry.getValue();
            if (null != task) {
                task.cancel();
            }
        }
        if (null != iOssVideoUploadListener) {
            iOssVideoUploadListener.onCancelSuccess();
        }
    }

    /**
     * 重新上传
     */
    void reUpload(UploadInfo uploadInfo) {
        // Uses the path already stored for this order and the mOss client and bucket set by an
        // earlier run.
        String orderVideoOssPath = getOrderOssPath(mBaseVideoStatusManager.getKey(uploadInfo));
        uploadToOss(uploadInfo, orderVideoOssPath);
    }

    public void resetOrderVideoUploadStatus(UploadInfo uploadInfo) {
        mBaseVideoStatusManager.resetOrderVideoUploadStatus(uploadInfo);
    }

    /**
     * 设置视频上传状态
     */
    public void setOrderVideoUploadStatus(String key,
                                          boolean isSuccess) {
        mBaseVideoStatusManager.setOrderVideoUploadStatus(key, isSuccess);
    }

    public void setOrderVideoUploadedProgress(String key,
                                              int progress) {
        mBaseVideoStatusManager.setOrderVideoUploadedProgress(key, progress);
    }

    /**
     * A null batch posts a failure message and requests no STS; otherwise the batch size is passed
     * to the STS query.
     */
    public void uploadVideos(SparseArray<UploadInfo> uploadInfoSparseArray) {
        orderUploadInfoSparseArray = uploadInfoSparseArray;
        if (null == uploadInfoSparseArray) {

            mOssUploadHandler.obtainMessage(BaseHandler.FAILURE)
                    .sendToTarget();
            return;
        }
        queryOssSts(uploadInfoSparseArray.size());
    }

    public void resetOrderVideoUploadStatus(Order order) {
        mBaseVideoStatusManager.resetOrderVideoUploadStatus(order);
    }

    /**
     * Example: keys {3, 7} with mVideoUrls [a, b] give the order at key 3 path a and the order at
     * key 7 path b, unless a path is already stored for that order, in which case the stored path
     * is uploaded to.
     */
    private void uploadVideos() {
        initOssService();
        for (int i = 0; i < orderUploadInfoSparseArray.size(); i++) {
            String orderKey = mBaseVideoStatusManager.getKey(orderUploadInfoSparseArray.get(orderUploadInfoSparseArray.keyAt(i)));

            if (TextUtils.isEmpty(getOrderOssPath(orderKey))) {
                setOrderOssPath(orderKey, mVideoUrls[i]);
            }

            int index = orderUploadInfoSparseArray.keyAt(i);
            uploadToOss(orderUploadInfoSparseArray.get(index), getOrderOssPath(orderKey));

        }
    }

    /**
     * Messages are handled only while the context is still reachable. 8, 9 and 10 map to progress,
     * success and failure; any other value is handled as BaseHelper's codes (4: failed request).
     */
    public static class OssUploadHandler extends BaseHandler {

        /**
         * Held weakly so the handler does not keep the context alive.
         */
        private WeakReference<Context> reference;
        private OssVideoUploadHelper mOssVideoUploadHelper;

        public OssUploadHandler(Context context, OssVideoUploadHelper ossVideoUploadHelper) {
            super(context, ossVideoUploadHelper);
            reference = new WeakReference<>(context);
            mOssVideoUploadHelper = ossVideoUploadHelper;
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes 8, 9 and 10 cast msg.obj to UploadInfo, so messages sent with those codes must
            // carry one.
            if (null != reference.get()) {
                switch (msg.what) {
                    case 8:
                        mOssVideoUploadHelper.onOrderProgress((UploadInfo) msg.obj);
                        break;
                    case 9:
                        mOssVideoUploadHelper.onOrderSuccess((UploadInfo) msg.obj);
                        break;
                    case 10:
                        mOssVideoUploadHelper.onOrderFailure((UploadInfo) msg.obj);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;

                }
            }

        }
    }
}

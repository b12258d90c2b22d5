/*
 * Builds one UploadInfo for each PopOrder from that order's locally stored video, uploads the
 * batch through OssVideoUploadHelper, and submits the order through PopOrderSubmitHelper once its
 * video upload succeeds. The SparseArray built in uploadPopVideos is shared with the OSS listener.
 * Each start, progress or failure writes the updated item back into that array and hands the whole
 * array to the registered listener, so the caller sees every item's state. A cancel marks this
 * helper and the current submit helper as interrupted, and a video that succeeds afterwards
 * reports a cancel instead of submitting. Call addListener before uploadPopVideos, and
 * uploadPopVideos before cancelUpload or reUpload, because both of those use the OSS helper it
 * creates.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;
import android.util.SparseArray;

import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.sdk.business.entity.UploadInfo;
import com.galravo.sdk.business.entity.pop.PopOrder;
import com.galravo.sdk.business.listener.IOssVideoUploadListener;
import com.galravo.sdk.business.listener.IPopOrderSubmitListener;
import com.galravo.sdk.business.listener.IPopOrderVideoDirListOssUploadListener;
import com.galravo.sdk.util.PopOrderFileManager;

import java.io.File;
import java.util.List;

/**
 * 客户视频文件上传助手，该类定义了
 * 1根据客户视频文件列表及初始化数据列表 {@link UploadInfo}上传客户视频文件
 * 2取消客户视频文件上传操作
 * 3通知单个客户视频文件上传进度
 * 4视频文件上传成功后提交订单并通知上传完成
 */
public final class PopOrderVideoFileListUploadHelper extends BaseHelper {
    /**
     * @param context 上下文
     */
    private PopOrderVideoFileListUploadHelper(Context context) {
        super(context);
    }

    /**
     * Each call returns a new helper with no listener and no upload; nothing is shared between
     * instances.
     */
    public static PopOrderVideoFileListUploadHelper config(Context context) {
        return new PopOrderVideoFileListUploadHelper(context);
    }

    /**
     * 客户视频文件上传监听回调
     */
    private IPopOrderVideoDirListOssUploadListener mPopOrderVideoDirListOssUploadListener;

    /**
     * 客户视频文件上传业务类
     */
    private OssVideoUploadHelper mOssVideoUploadHelper;

    /**
     * 客户提交订单业务类
     */
    private PopOrderSubmitHelper mPopOrderSubmitHelper;

    /**
     * 取消上传
     */
    public void cancelUpload() {
        // Stops the OSS upload, then marks this helper as interrupted. A video that finishes
        // afterwards then ends in onCancelSuccess inside submitPopOrder rather than in an order
        // submit. An order submit already under way is flagged through its own helper.
        mOssVideoUploadHelper.cancelUpload();
        setTaskInterrupted(true);
        if (mPopOrderSubmitHelper != null) {
            mPopOrderSubmitHelper.setTaskInterrupted(true);
        }
    }

    /**
     * 获取视频文件大小
     *
     * @param file 视频文件
     * @return 视频大小
     */
    private String getVideoSize(File file) {

        if (file == null) {
            return "0M";
        }
        // Integer division of bytes by 1,000,000 gives decimal megabytes rounded down. For
        // example, 2,500,000 bytes gives "2M", and anything under 1,000,000 bytes gives "0M".
        return (file.length() / 1000000) + "M";
    }

    /**
     * 提交{@link PopOrder}数据
     */
    private void submitPopOrder(UploadInfo uploadInfo) {
        // The flag is checked once for each successful video, so after cancelUpload the next
        // success reports onCancelSuccess and nothing is submitted.
        if (isTaskInterrupted()) {
            if (mPopOrderVideoDirListOssUploadListener != null) {
                mPopOrderVideoDirListOssUploadListener.onCancelSuccess();
            }
            return;
        }

        // Each successful video replaces this field with a new submit helper, so cancelUpload only
        // flags the most recent one.
        mPopOrderSubmitHelper = PopOrderSubmitHelper.config(mContext).addListener(new IPopOrderSubmitListener() {
            @Override
            public void onSuccess() {
                // 订单提交成功，通知上传完成
                if (mPopOrderVideoDirListOssUploadListener != null) {
                    mPopOrderVideoDirListOssUploadListener.onUploadCompletion();
                }
            }

            @Override
            public void onFailure(long code, String msg) {

                if (mPopOrderVideoDirListOssUploadListener != null) {
                    mPopOrderVideoDirListOssUploadListener.onFailure(code, msg);
                }
            }

            @Override
            public void onLoginTimeout() {
                if (mPopOrderVideoDirListOssUploadListener != null) {
                    mPopOrderVideoDirListOssUploadListener.onLoginTimeout();
                }
            }

            @Override
            public void onStart() {
            }
        });
        // Sends the record id, the OSS URL carried in the UploadInfo and the duration that was
        // copied from the PopOrder.
        mPopOrderSubmitHelper.submitPopOrder(uploadInfo.getOrderRecordId(), uploadInfo.getVideoOssUrl(), uploadInfo.getDuration());
    }

    /**
     * 注册客户视频文件上传监听回调函数
     *
     * @param listener 客户视频文件上传监听回调函数
     */
    public PopOrderVideoFileListUploadHelper addListener(IPopOrderVideoDirListOssUploadListener listener) {

        // Only one listener is kept, and a second call replaces the first. Every callback checks
        // it for null, so an upload without a listener runs silently.
        this.mPopOrderVideoDirListOssUploadListener = listener;
        return this;
    }

    /**
     * 重新上传单个客户视频文件
     *
     * @param uploadInfo 客户视频文件上传信息
     */
    public void reUpload(UploadInfo uploadInfo) {
        // uploadPopVideos must have run first. The retry goes through the same OSS helper and
        // reports through the callbacks set there; an earlier cancel no longer holds.
        setTaskInterrupted(false);
        mOssVideoUploadHelper.reUpload(uploadInfo);
    }

    /**
     * 上传视频串文件列表
     *
     * @param popOrderList {@link PopOrder}列表
     */
    public void uploadPopVideos(List<PopOrder> popOrderList) {
        // Clears any earlier cancel so that a new batch can reach submitPopOrder.
        setTaskInterrupted(false);

        // The stored username, or "" if none was saved, is passed with each record id to look up
        // the local video.
        String username = StSharedPreferenceUtil.getInstance(mContext).getString("username", "");
        File tmpFile;
        // 记录总上传状态
        SparseArray<UploadInfo> items = new SparseArray<>();
        // 初始化待上传的数据
        UploadInfo uploadInfo;
        // Keys are the list positions 0 to n-1, so the array keeps the order of popOrderList. An
        // empty list gives an empty array, which is still passed on.
        for (int i = 0; i < popOrderList.size(); i++) {
            PopOrder item = popOrderList.get(i);
            tmpFile = PopOrderFileManager.getInstance().queryPopVideo(username, String.valueOf(item.getRecordId()));
            // Only the first customer name is used, so each PopOrder needs at least one. tmpFile
            // may be null, and its size then shows as "0M".
            uploadInfo = new UploadInfo()
                    .setCustomerName(item.getCustomerNameList().get(0))
                    .setInterrupted(false)
                    .setProgress(0)
                    .setSrcFile(tmpFile)
                    .setDuration(item.getDuration())
                    .setVideoSize(getVideoSize(tmpFile))
                    .setOrderRecordId(item.getRecordId());
            items.put(i, uploadInfo);
        }
        uploadPopVideos(items);
    }

    /**
     * 上传视频串文件列表
     *
     * @param uploadInfos 已有上传文件封装列表
     */
    private void uploadPopVideos(SparseArray<UploadInfo> uploadInfos) {
        // The public overload always passes a new array, so this branch is reached only by a
        // direct null argument.
        if (uploadInfos == null) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
            return;
        }

        if (mPopOrderVideoDirListOssUploadListener != null) {
            // The listener receives the same array instance that the later update callbacks pass
            // back.
            mPopOrderVideoDirListOssUploadListener.onStart(uploadInfos);
        }

        // 视频上传回调
        mOssVideoUploadHelper = OssVideoUploadHelper.config(mContext).addListener(new IOssVideoUploadListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onUploadStart(UploadInfo uploadInfo) {
                if (mPopOrderVideoDirListOssUploadListener != null) {
                    uploadInfo.setInterrupted(false);
                    // SparseArray.indexOfValue compares by reference. The write-back therefore
                    // matches only when the OSS helper reports the same UploadInfo object that was
                    // placed here, and a result of -1 is skipped.
                    int index = uploadInfos.indexOfValue(uploadInfo);
                    if (index != -1) {
                        uploadInfos.setValueAt(index, uploadInfo);
                    }
                    mPopOrderVideoDirListOssUploadListener.onUploadInfoUpdate(uploadInfos);
                }
            }

            @Override
            public void onUploadProgress(UploadInfo uploadInfo) {
                if (mPopOrderVideoDirListOssUploadListener != null) {
                    // Writes the updated item back at its position in the shared array, then
                    // re-sends the whole array so the caller can refresh every row.
                    int index = uploadInfos.indexOfValue(uploadInfo);
                    uploadInfos.setValueAt(index, uploadInfo);
                    mPopOrderVideoDirListOssUploadListener.onUploadInfoUpdate(uploadInfos);
                }
            }

            @Override
            public void onUploadFailure(UploadInfo uploadInfo) {
                if (mPopOrderVideoDirListOssUploadListener != null) {
                    // A failed item stays in the array with its new state, and reUpload can retry
                    // it later.
                    int index = uploadInfos.indexOfValue(uploadInfo);
                    uploadInfos.setValueAt(index, uploadInfo);
                    mPopOrderVideoDirListOssUploadListener.onUploadInfoUpdate(uploadInfos);
                }
            }

            @Override
            public void onUploadSuccess(UploadInfo uploadInfo) {
                // 视频文件上传成功，紧接着提交订单
                submitPopOrder(uploadInfo);
            }

            @Override
            public void onFailure(long code, String msg) {
                if (mPopOrderVideoDirListOssUploadListener != null) {
                    mPopOrderVideoDirListOssUploadListener.onFailure(code, msg);
                }
            }

            @Override
            public void onCancelSuccess() {
                if (mPopOrderVideoDirListOssUploadListener != null) {
                    mPopOrderVideoDirListOssUploadListener.onCancelSuccess();
                }
            }

            @Override
            public void onLoginTimeout() {
                if (mPopOrderVideoDirListOssUploadListener != null) {
                    mPopOrderVideoDirListOssUploadListener.onLoginTimeout();
                }
            }
        });

        // The OSS helper receives the same array that the callbacks above update.
        mOssVideoUploadHelper.uploadVideos(uploadInfos);
    }

}

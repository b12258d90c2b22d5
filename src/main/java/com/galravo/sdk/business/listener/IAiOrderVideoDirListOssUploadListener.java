/*
 * Callbacks for uploading an order's video directory: onStart and onUploadInfoUpdate pass the
 * per-item UploadInfo map keyed by int, completion hands back the Order, and failure gives a
 * numeric code with a message.
 */
package com.galravo.sdk.business.listener;

import android.util.SparseArray;

import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.UploadInfo;

public interface IAiOrderVideoDirListOssUploadListener {
    /**
     * 上传开始
     */
    void onStart(SparseArray<UploadInfo> uploadInfos);

    /**
     * 上传完成
     */
    void onUploadCompletion(Order order);

    /**
     * 上传失败
     */
    void onFailure(long errorCode, String errorMsg);

    /**
     * 取消上传成功
     */
    void onCancelSuccess();

    /**
     * token过期
     */
    void onLoginTimeout();

    /**
     * 上传信息更新（进度/状态）
     */
    void onUploadInfoUpdate(SparseArray<UploadInfo> uploadInfos);
}

/*
 * Callbacks for a pop order video upload, shaped like the AI order upload listener except that
 * completion carries no Order; progress arrives as an int-keyed UploadInfo map.
 */
package com.galravo.sdk.business.listener;

import android.util.SparseArray;

import com.galravo.sdk.business.entity.UploadInfo;

public interface IPopOrderVideoDirListOssUploadListener {
    void onStart(SparseArray<UploadInfo> uploadInfos);

    void onUploadCompletion();

    void onFailure(long errorCode, String errorMsg);

    void onCancelSuccess();

    void onLoginTimeout();

    void onUploadInfoUpdate(SparseArray<UploadInfo> uploadInfos);
}

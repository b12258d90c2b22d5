/*
 * Persists per-video upload state through StSharedPreferenceUtil, keyed by order record id and
 * video index. A getKey overload builds the base key, and each getter/setter pair appends its own
 * suffix to it, so one video's OSS path, upload id, progress and success flag are stored as
 * separate entries under related keys. The reset methods clear three of those entries for a given
 * UploadInfo or Order.
 */
package com.galravo.sdk.business.manager;

import android.content.Context;

import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.UploadInfo;

import java.lang.ref.WeakReference;

public class BaseVideoStatusManager {
    /**
     * Held weakly; every storage call goes through get(), so each one depends on the Context still
     * being reachable at that moment.
     */
    private final WeakReference<Context> mContext;

    public BaseVideoStatusManager(Context context) {
        mContext = new WeakReference<Context>(context);
    }

    public String getKey(UploadInfo uploadInfo) {
        // Example: record id 42 with video index 3 gives "42_3"; the Order overload builds the
        // same shape from getLatestVideo, so state written through one overload is read back
        // through the other only when both yield the same record id and index.
        return uploadInfo.getOrderRecordId() + "_" + uploadInfo.getLastVideo().getVideoIndex();
    }

    public String getKey(Order order) {
        return order.getOrderRecordId() + "_" + order.getLatestVideo().getVideoIndex();
    }

    public String getOrderOssPath(String key) {
        // The OSS path is stored under the bare key, and an empty string means none has been
        // saved.
        return StSharedPreferenceUtil.getInstance(mContext.get()).getString(key, "");
    }

    public void setOrderOssPath(String key, String ossPath) {
        StSharedPreferenceUtil.getInstance(mContext.get()).setString(key, ossPath);
    }

    public String getOrderVideoUploadId(String key) {
        return StSharedPreferenceUtil.getInstance(mContext.get()).getString(key+"_uploadId", "");
    }

    public void setOrderVideoUploadId(String key, String uploadId) {
        StSharedPreferenceUtil.getInstance(mContext.get()).setString(key+"_uploadId", uploadId);
    }

    public int getOrderVideoUploadedProgress(String key) {
        return StSharedPreferenceUtil.getInstance(mContext.get()).getInt(key+"_progress", 0);
    }

    public void setOrderVideoUploadedProgress(String key, int progress) {
        StSharedPreferenceUtil.getInstance(mContext.get()).setInt(key + "_progress", progress);
    }

    public boolean isOrderVideoUploadSuccess(String key) {
        return StSharedPreferenceUtil.getInstance(mContext.get()).getBoolean(key+"_status", Boolean.FALSE);
    }

    public void setOrderVideoUploadStatus(String key, boolean isSuccess) {
        StSharedPreferenceUtil.getInstance(mContext.get()).setBoolean(key+"_status", isSuccess);
    }

    public void resetOrderVideoUploadStatus(UploadInfo uploadInfo) {
        // Clears the status, OSS path and progress entries but leaves the _uploadId entry
        // untouched.
        String key = getKey(uploadInfo);
        setOrderVideoUploadStatus(key, false);
        setOrderOssPath(key, "");
        setOrderVideoUploadedProgress(key, 0);
    }

    public void resetOrderVideoUploadStatus(Order order) {
        String key = getKey(order);
        setOrderVideoUploadStatus(key, false);
        setOrderOssPath(key, "");
        setOrderVideoUploadedProgress(key, 0);
    }
}

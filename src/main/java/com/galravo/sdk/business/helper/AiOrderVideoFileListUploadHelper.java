/*
 * Runs an upload pipeline over several orders. Each selected order gets an UploadInfo, and
 * OssVideoUploadHelper uploads all of them; when an order's video finishes, its picture directory
 * is zipped and the order is submitted through AiOrderSubmitHelper with the text file, zip and OSS
 * URL. A successful submit deletes the order's local directory and resets its stored upload
 * status. The UploadInfo SparseArray and selectedOrderList are shared by every callback and stay
 * parallel, so an UploadInfo's array index also finds its Order. An interrupted flag, checked
 * before zipping and submitting and passed to the sub-helpers, drives cancellation; uploadVideos
 * must run before cancelUpload or reUpload.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;
import android.util.SparseArray;

import com.galravo.base.log.CLog;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.UploadInfo;
import com.galravo.sdk.business.listener.IAiOrderSubmitListener;
import com.galravo.sdk.business.listener.IAiOrderVideoDirListOssUploadListener;
import com.galravo.sdk.business.listener.IOssVideoUploadListener;
import com.galravo.sdk.business.listener.IZippingFileListener;
import com.galravo.sdk.business.manager.BaseVideoStatusManager;
import com.galravo.sdk.util.AiOrderFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AiOrderVideoFileListUploadHelper extends BaseHelper {

    /**
     * Keyed 0..n-1 in selection order and rebuilt by each public uploadVideos call. Lookups use
     * indexOfValue, which compares with ==, so callbacks must hand back the same UploadInfo
     * instance that was stored here.
     */
    private SparseArray<UploadInfo> orderUploadInfoSparseArray;

    private final BaseVideoStatusManager mBaseVideoStatusManager;
    private IAiOrderVideoDirListOssUploadListener mAiOrderFileListUploadListener;
    private OssVideoUploadHelper ossVideoUploadHelper;
    /**
     * A copy of the caller's list, in the same order as the SparseArray keys, so list position i
     * belongs to key i.
     */
    private List<Order> selectedOrderList;
    private ZippingFileHelper mZippingFileHelper;
    private AiOrderSubmitHelper mAiOrderSubmitHelper;

    /**
     * Private, so instances come only from config; each config call creates a new helper with its
     * own status manager.
     */
    private AiOrderVideoFileListUploadHelper(Context context){
        super(context);
        this.mBaseVideoStatusManager = new BaseVideoStatusManager(context);
    }

    public static AiOrderVideoFileListUploadHelper config(Context context){
        return new AiOrderVideoFileListUploadHelper(context);
    }

    /**
     * Resolves the local video for the order's latest video index under the username in shared
     * preferences, with an empty string if none is stored; getVideoSize treats a null result as a
     * missing file.
     */
    private File getVideoFile(Order order){
        long videoIndex = order.getLatestVideo().getVideoIndex();
        String userName = StSharedPreferenceUtil.getInstance(mContext).getString("username", "");
        return AiOrderFileManager.getInstance().queryAiVideo(userName, String.valueOf(order.getOrderRecordId()), videoIndex);
    }

    // Video size in whole megabytes (decimal), "0M" when the file is missing
    private String getVideoSize(Order order){
        long videoIndex = order.getLatestVideo().getVideoIndex();
        String userName = StSharedPreferenceUtil.getInstance(mContext).getString("username", "");
        File file = AiOrderFileManager.getInstance().queryAiVideo(userName, String.valueOf(order.getOrderRecordId()), videoIndex);
        // Integer division truncates: a 2,999,999-byte file reports "2M", and anything under
        // 1,000,000 bytes reports "0M".
        return file == null ? "0M" : file.length() / 1000000L + "M";
    }

    /**
     * Last stage for one order, reached from the zip's onSuccess or directly when there is no
     * picture directory. When cancelUpload has set the flag it only reports onCancelSuccess. The
     * new submit helper is kept in a field so cancelUpload can interrupt it.
     */
    private void submitAiOrder(UploadInfo uploadInfo, File txtFile, File zipFile, String ossUrl){
        if (isTaskInterrupted()){
            if (mAiOrderFileListUploadListener != null) {
                mAiOrderFileListUploadListener.onCancelSuccess();
            }
            return;
        }
        mAiOrderSubmitHelper = AiOrderSubmitHelper.config(mContext)
                .addListener(new IAiOrderSubmitListener() {
                    @Override
                    public void onStart() {
                        if (mAiOrderFileListUploadListener != null) {
                            // Clears any interrupted mark left by an earlier failure and writes
                            // the same instance back before the listener is shown the array.
                            uploadInfo.setInterrupted(false);
                            int index = orderUploadInfoSparseArray.indexOfValue(uploadInfo);
                            orderUploadInfoSparseArray.setValueAt(index, uploadInfo);
                            mAiOrderFileListUploadListener.onUploadInfoUpdate(orderUploadInfoSparseArray);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        CLog.e("订单" + uploadInfo.getOrderRecordId() + "已成功，准备删除");
                        String userName = StSharedPreferenceUtil.getInstance(mContext).getString("username", "");
                        // The local order directory is deleted before the listener hears of
                        // success, so the files are already gone when onUploadCompletion fires.
                        AiOrderFileManager.getInstance().deleteAiOrderDir(userName, String.valueOf(uploadInfo.getOrderRecordId()));
                        ossVideoUploadHelper.resetOrderVideoUploadStatus(uploadInfo);
                        if (mAiOrderFileListUploadListener != null) {
                            // The submit listener has no progress callback, so the order is set
                            // straight to 100 on success.
                            uploadInfo.setProgress(100);
                            int index = orderUploadInfoSparseArray.indexOfValue(uploadInfo);
                            orderUploadInfoSparseArray.setValueAt(index, uploadInfo);
                            mAiOrderFileListUploadListener.onUploadInfoUpdate(orderUploadInfoSparseArray);
                            // Because keys were inserted as 0..n-1, the array index of this
                            // UploadInfo equals its position in selectedOrderList, which picks the
                            // matching Order.
                            mAiOrderFileListUploadListener.onUploadCompletion(selectedOrderList.get(orderUploadInfoSparseArray.indexOfValue(uploadInfo)));
                        }
                    }

                    @Override
                    public void onFailure(long code, String msg) {
                        if (mAiOrderFileListUploadListener != null) {
                            // A submit failure only marks this order interrupted and refreshes the
                            // array; the outer listener's onFailure is not called from here.
                            uploadInfo.setInterrupted(true);
                            int index = orderUploadInfoSparseArray.indexOfValue(uploadInfo);
                            orderUploadInfoSparseArray.setValueAt(index, uploadInfo);
                            mAiOrderFileListUploadListener.onUploadInfoUpdate(orderUploadInfoSparseArray);
                        }
                    }

                    @Override
                    public void onLoginTimeout() {
                        if (mAiOrderFileListUploadListener != null) {
                            mAiOrderFileListUploadListener.onLoginTimeout();
                        }
                    }
                });
        // The remote flag, rci id, start times and duration were copied from the order's latest
        // video in uploadVideos.
        mAiOrderSubmitHelper.submitAiOrder(txtFile, zipFile, ossUrl, uploadInfo.isRemoteVideo(), uploadInfo.getRciId(), uploadInfo.getaStartTime(), uploadInfo.getbStartTime(), uploadInfo.getVideoDuration());
    }

    /**
     * Called when an order's video upload succeeds. It finds the Order through the parallel list,
     * then either zips the picture directory and submits from the zip's onSuccess, or submits with
     * a null zip when no directory is found.
     */
    private void zipAiOrderVideoDir(UploadInfo uploadInfo){
        if (isTaskInterrupted()){
            if (mAiOrderFileListUploadListener != null) {
                mAiOrderFileListUploadListener.onCancelSuccess();
            }
            return;
        }
        Order order = selectedOrderList.get(orderUploadInfoSparseArray.indexOfValue(uploadInfo));
        long videoIndex = order.getLatestVideo().getVideoIndex();
        String userName = StSharedPreferenceUtil.getInstance(mContext).getString("username", "");
        File dirFile = AiOrderFileManager.getInstance().queryAiPicDir(userName, String.valueOf(order.getOrderRecordId()), videoIndex);
        File txtFile = AiOrderFileManager.getInstance().queryAiVideoTxtFile(userName, String.valueOf(order.getOrderRecordId()), videoIndex);
        if (dirFile != null) {
            // The archive sits beside the directory: a directory named d produces d.zip in the
            // same parent.
            File zipFile = new File(dirFile.getParent(), dirFile.getName() + ".zip");
            long startTime = System.currentTimeMillis();
            mZippingFileHelper = ZippingFileHelper.config(mContext)
                    .addListener(new IZippingFileListener() {
                        @Override
                        public void onStart() {
                            if (mAiOrderFileListUploadListener != null) {
                                uploadInfo.setInterrupted(false);
                                int index = orderUploadInfoSparseArray.indexOfValue(uploadInfo);
                                orderUploadInfoSparseArray.setValueAt(index, uploadInfo);
                                mAiOrderFileListUploadListener.onUploadInfoUpdate(orderUploadInfoSparseArray);
                            }
                        }

                        // Zip progress is not forwarded, so the order's progress stays where the
                        // video upload left it.
                        @Override
                        public void onProgress(int progress) {
                        }

                        @Override
                        public void onSuccess() {
                            // Logs the zipping time in milliseconds before moving on to the submit
                            // stage.
                            CLog.e("压缩时间 - ", String.valueOf(System.currentTimeMillis() - startTime));
                            submitAiOrder(uploadInfo, txtFile, zipFile, uploadInfo.getVideoOssUrl());
                        }

                        @Override
                        public void onFailure(long code, String msg) {
                            // A zip failure goes to the outer onFailure without changing this
                            // order's UploadInfo.
                            if (mAiOrderFileListUploadListener != null) {
                                mAiOrderFileListUploadListener.onFailure(code, msg);
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (mAiOrderFileListUploadListener != null) {
                                mAiOrderFileListUploadListener.onCancelSuccess();
                            }
                        }
                    });
            mZippingFileHelper.zippingFile(dirFile, zipFile);
        } else {
            // With no picture directory, the order is submitted at once and no zip is attached.
            submitAiOrder(uploadInfo, txtFile, null, uploadInfo.getVideoOssUrl());
        }
    }

    public AiOrderVideoFileListUploadHelper addListener(IAiOrderVideoDirListOssUploadListener listener){
        mAiOrderFileListUploadListener = listener;
        return this;
    }

    /**
     * Sets the flag here and on the zip and submit helpers that already exist; each stays null
     * until some order reaches that stage. It then cancels the OSS upload. onCancelSuccess comes
     * from whichever stage notices the flag.
     */
    public void cancelUpload() {
        setTaskInterrupted(true);
        if (mZippingFileHelper != null) {
            mZippingFileHelper.setTaskInterrupted(true);
        }
        if (mAiOrderSubmitHelper != null) {
            mAiOrderSubmitHelper.setTaskInterrupted(true);
        }
        ossVideoUploadHelper.cancelUpload();
    }

    /**
     * Clears only this helper's flag. The zip and submit helpers need no reset, because a new one
     * is created for each order that reaches those stages.
     */
    public void reUpload(UploadInfo uploadInfo) {
        setTaskInterrupted(false);
        ossVideoUploadHelper.reUpload(uploadInfo);
    }

    /**
     * Rebuilds all shared state from the caller's list, which is copied so later changes to it
     * cannot shift the index-to-Order mapping. Each order's starting progress is read from the
     * status manager under its key, so progress already uploaded shows from the start.
     */
    public void uploadVideos(List<Order> selectedOrderList){
        setTaskInterrupted(false);
        this.selectedOrderList = new ArrayList<>();
        orderUploadInfoSparseArray = new SparseArray<>();
        for (int index = 0; index < selectedOrderList.size(); index++){
            Order order = selectedOrderList.get(index);

            UploadInfo uploadInfo = new UploadInfo();
            String key = mBaseVideoStatusManager.getKey(order);
            int progress = mBaseVideoStatusManager.getOrderVideoUploadedProgress(key);
            uploadInfo
                    .setInterrupted(false)
                    .setCustomerName(order.getCustomerName())
                    .setProgress(progress)
                    .setOrderRecordId(order.getOrderRecordId())
                    .setRemoteVideo(order.getLatestVideo().isRemoteVideo())
                    .setRciId(order.getLatestVideo().getRciId())
                    .setaStartTime(order.getLatestVideo().getaStartTime())
                    .setbStartTime(order.getLatestVideo().getbStartTime())
                    .setVideoDuration(order.getLatestVideo().getVideoDuration())
                    .setSrcFile(getVideoFile(order))
                    .setLastVideo(order.getLatestVideo())
                    .setVideoSize(getVideoSize(order));

            // The key is the loop index: the third selected order gets key 2 and list position 2.
            orderUploadInfoSparseArray.put(index, uploadInfo);
            this.selectedOrderList.add(order);
        }

        uploadVideos(orderUploadInfoSparseArray);
    }

    /**
     * Notifies onStart with the full array, then replaces ossVideoUploadHelper with a new one
     * wired to these callbacks and starts it on the same UploadInfo instances.
     */
    private void uploadVideos(SparseArray<UploadInfo> orderUploadInfoSparseArray){
        if (this.mAiOrderFileListUploadListener != null){
            this.mAiOrderFileListUploadListener.onStart(orderUploadInfoSparseArray);
        }
        ossVideoUploadHelper = OssVideoUploadHelper.config(mContext).addListener(new IOssVideoUploadListener(){
            @Override
            public void onStart() {
            }

            @Override
            public void onUploadStart(UploadInfo info) {
                if (mAiOrderFileListUploadListener != null){
                    info.setInterrupted(false);
                    int index = orderUploadInfoSparseArray.indexOfValue(info);
                    // indexOfValue gives -1 when this instance is not stored; the write is then
                    // skipped, but the listener is still notified.
                    if (index != -1){
                        orderUploadInfoSparseArray.setValueAt(index, info);
                    }
                    mAiOrderFileListUploadListener.onUploadInfoUpdate(orderUploadInfoSparseArray);
                }
            }

            @Override
            public void onUploadProgress(UploadInfo info) {
                if (mAiOrderFileListUploadListener != null){
                    int index = orderUploadInfoSparseArray.indexOfValue(info);
                    orderUploadInfoSparseArray.setValueAt(index, info);
                    mAiOrderFileListUploadListener.onUploadInfoUpdate(orderUploadInfoSparseArray);
                }
            }

            @Override
            public void onUploadSuccess(UploadInfo info) {

                // Goes straight into the zip-and-submit stage for this order; no array update is
                // sent at this point.
                zipAiOrderVideoDir(info);

            }

            @Override
            public void onUploadFailure(UploadInfo info) {
                if (mAiOrderFileListUploadListener != null){
                    int index = orderUploadInfoSparseArray.indexOfValue(info);
                    orderUploadInfoSparseArray.setValueAt(index, info);
                    mAiOrderFileListUploadListener.onUploadInfoUpdate(orderUploadInfoSparseArray);
                }
            }

            @Override
            public void onFailure(long code, String msg) {
                if (mAiOrderFileListUploadListener != null){
                    mAiOrderFileListUploadListener.onFailure(code, msg);
                }
            }

            @Override
            public void onCancelSuccess() {
                if (mAiOrderFileListUploadListener != null){
                    mAiOrderFileListUploadListener.onCancelSuccess();
                }
            }

            @Override
            public void onLoginTimeout() {
                if (mAiOrderFileListUploadListener != null){
                    mAiOrderFileListUploadListener.onLoginTimeout();
                }
            }
        });
        ossVideoUploadHelper.uploadVideos(orderUploadInfoSparseArray);
    }
}

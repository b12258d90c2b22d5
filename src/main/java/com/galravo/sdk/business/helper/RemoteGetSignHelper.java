/*
 * Asks the service for a customer's signature image URL by record id on a pool thread and reports
 * it through IRemoteGetSignListener. getSign posts START and queues requestSign, which posts
 * FAILURE for a null reply or COMPLETION with the result. handleResult gives onSuccess with the
 * image URL for code 0, onLoginTimeout for 2909 and onFailure for anything else. downloadSignImage
 * fetches an image URL into a file provided by AiOrderFileManager and reports success with the URL
 * rather than the local path.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.business.helper.StFileDownloadHelper;
import com.galravo.base.business.listener.IStFileDownloadListener;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IRemoteGetSignListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.RemoteGetSignResult;
import com.galravo.sdk.util.AiOrderFileManager;

import java.io.File;
import java.io.IOException;

/**
 * 获取用户签名图片
 */
public final class RemoteGetSignHelper extends BaseHelper {

    private RemoteGetSignHelper(Context context) {
        super(context);
    }

    /**
     * 请求获取用户签名图片的业务回调函数
     */
    private IRemoteGetSignListener mListener;

    /**
     * 获取签名图片业务操作类实例
     *
     * @param context 上下文
     * @return 获取签名图片业务操作类实例
     */
    public static RemoteGetSignHelper config(Context context) {
        return new RemoteGetSignHelper(context);
    }

    /**
     * 注册请求获取用户签名图片的业务回调函数
     *
     * @param listener 请求获取用户签名图片的业务回调函数
     * @return 获取签名图片业务操作类实例本身
     */
    public RemoteGetSignHelper addListener(IRemoteGetSignListener listener) {
        super.registerListener(listener);
        this.mListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult result) {
        if (mListener != null) {
            RemoteGetSignResult remoteGetSignResult = (RemoteGetSignResult) result;
            // For example, code 0 gives onSuccess(imgUrl), code 2909 gives onLoginTimeout(), and
            // code 1 gives onFailure(1, msg).
            if (0L == remoteGetSignResult.getCode()) {
                mListener.onSuccess(remoteGetSignResult.getImgUrl());
            } else if (2909L == remoteGetSignResult.getCode()) {
                mListener.onLoginTimeout();
            } else {
                mListener.onFailure(remoteGetSignResult.getCode(), remoteGetSignResult.getMsg());
            }
        }
    }


    /**
     * 下载签名图片
     */
    private void downloadSignImage(final String imageUrl) {
        // 创建签名图片存储缓存文件
        File file = AiOrderFileManager.getInstance().addSignFile();
        if (file == null) {
            // Calls mListener directly, so addListener must have run first. Code 0 is used because
            // there is no server code at this point.
            mListener.onFailure(0L, "file path is empty!");
            return;
        }

        // Deletes an existing regular file and recreates it empty so the download starts from an
        // empty file; a directory at that path is left alone. An IOException from createNewFile is
        // only printed, and the download still goes ahead.
        if (!file.isDirectory() && file.exists()) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        StFileDownloadHelper
                .config(mContext)
                .addListener(new IStFileDownloadListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess() {
                        // Passes back the remote URL it was given; the local file path is not
                        // reported.
                        mListener.onSuccess(imageUrl);
                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onFailure(long code, String msg) {
                        mListener.onFailure(code, msg);
                    }
                })
                .download(file.getAbsolutePath(), imageUrl);
    }

    /**
     * 获取签名
     *
     * @param recordId 录制单号
     */
    public void getSign(long recordId) {
        // When canRequest() refuses, the call is dropped with no callback. Otherwise message 1
        // is posted before the request is queued on the pool.
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> requestSign(recordId));
        }
    }

    /**
     * 获取签名请求
     *
     * @param recordId 录制单号
     */
    private void requestSign(long recordId) {
        // The record id goes to the service as its decimal string.
        RemoteGetSignResult result = new ServiceImpl(mContext).getSign(String.valueOf(recordId));
        if (result == null) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
        }
    }

}

/*
 * Downloads a file to a local path on a pool thread and turns each stage into a handler message:
 * what 1 when the work is queued, 2 for each progress value, then 3 on success or 4 on failure.
 * Build it with config, attach a listener with addListener, then call download; the overridden
 * hooks forward to that listener.
 */
package com.galravo.base.business.helper;

import android.content.Context;

import com.galravo.base.business.impl.StBaseServiceImpl;
import com.galravo.base.business.listener.IStFileDownloadListener;
import com.galravo.base.util.StThreadPoolUtil;

import java.io.File;

/**
 * 文件下载
 */
public final class StFileDownloadHelper extends StBaseHelper
{
    /**
     * Stays null until addListener is called; every hook checks for null, so a download with no
     * listener raises no callbacks here.
     */
    private IStFileDownloadListener mFileDownloadListener;

    private StFileDownloadHelper(Context context)
    {
        super(context);
    }

    public static StFileDownloadHelper config(Context context)
    {
        return new StFileDownloadHelper(context);
    }

    private void sendProgress(int progress)
    {
        // Runs on the pool thread; the progress value travels as the message's obj rather than
        // reaching the listener directly from this thread.
        handler.obtainMessage(2, progress)
               .sendToTarget();
    }

    private void doDownload(String path, String url)
    {
        if (new StBaseServiceImpl(context)
                .downloadFile(new File(path), url, progress -> sendProgress(progress)))
        {
            handler.obtainMessage(3)
                   .sendToTarget();
        }
        else
        {
            handler.obtainMessage(4)
                   .sendToTarget();
        }
    }

    public StFileDownloadHelper addListener(IStFileDownloadListener listener)
    {
        super.registerListener(listener);
        mFileDownloadListener = listener;
        return this;
    }

    @Override
    protected void onTimeout()
    {
        if (mFileDownloadListener != null)
        {
            mFileDownloadListener.onFailure(9004L, "网络超时");
        }
    }

    @Override
    protected void onProgress(int progress)
    {
        if (mFileDownloadListener != null)
        {
            mFileDownloadListener.onProgress(progress);
        }
    }

    @Override
    protected void onStart()
    {
        if (mFileDownloadListener != null)
        {
            mFileDownloadListener.onStart();
        }
    }

    public void download(String path, String url)
    {
        // When either check fails, the method returns without posting any message or starting a
        // thread.
        if (!checkNetwork())
        {
            return;
        }
        if (!checkFilePath(path))
        {
            return;
        }
        // Posting 1 before queuing the work puts the start message ahead of every progress and
        // result message on the same handler.
        handler.obtainMessage(1)
               .sendToTarget();
        StThreadPoolUtil.getInstance()
                        .execute(() -> doDownload(path, url));
    }

    @Override
    protected void onSuccess()
    {
        if (mFileDownloadListener != null)
        {
            mFileDownloadListener.onSuccess();
        }
    }
}

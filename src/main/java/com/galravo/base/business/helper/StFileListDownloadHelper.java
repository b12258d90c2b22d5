/*
 * Downloads a list of files in order on a pool thread and reports through the StBaseHelper message
 * handler on the main looper. download checks the network and every entry's file before anything
 * starts. The worker then sends start, one progress message per file and either success or a
 * failure message. The overrides turn progress into a count against the total and pass success to
 * the file-list listener. mTotal is written before the worker starts and read back in onProgress.
 */
package com.galravo.base.business.helper;

import android.content.Context;

import com.galravo.base.business.entity.DownloadFileInfo;
import com.galravo.base.business.impl.StBaseServiceImpl;
import com.galravo.base.business.listener.IStFileListDownloadListener;
import com.galravo.base.util.StThreadPoolUtil;

import java.util.List;

/**
 * Downloads a list of files one after another. The first failure ends the whole download.
 */
public final class StFileListDownloadHelper extends StBaseHelper {
    /**
     * The listener is also kept here under its own type, because the base class holds it only as
     * IStBaseListener and cannot call onProgress with a total or onSuccess.
     */
    private IStFileListDownloadListener mListener;
    private int mTotal;

    private StFileListDownloadHelper(Context context) {
        super(context);
    }

    public static StFileListDownloadHelper config(Context context) {
        return new StFileListDownloadHelper(context);
    }

    public StFileListDownloadHelper addListener(IStFileListDownloadListener listener) {
        // The base registration makes the network, path and failure reports reach this same
        // listener.
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    /**
     * Without a network, or with an entry that has no file, nothing starts.
     */
    public void download(List<DownloadFileInfo> list) {
        if (!checkNetwork()) {
            return;
        }
        for (DownloadFileInfo info : list) {
            // An entry with a null file is passed to checkFilePath as a null path, so it reports
            // 9003 and stops the call. The check runs on all entries first, so no file is
            // downloaded when any entry lacks one.
            if (!checkFilePath(info.getFile() == null ? null : info.getFile().getAbsolutePath())) {
                return;
            }
        }
        // mTotal is set before the first progress message is sent, so onProgress always sees the
        // size of this call's list.
        mTotal = list.size();
        // The start message is posted to the main looper, so onStart reaches the listener later
        // even when download is called on the main thread.
        handler.obtainMessage(1).sendToTarget();
        StThreadPoolUtil.getInstance().execute(() -> {
            for (int i = 0; i < list.size(); i++) {
                // The 1-based number of the file goes out before its download starts.
                handler.obtainMessage(2, i + 1).sendToTarget();
                DownloadFileInfo info = list.get(i);
                // A new service object is made per file, and a false return sends message 4.
                // onTimeout then reports 9004 while the network is up and 9001 otherwise, and
                // later files are not tried. With three files where the second fails, the listener
                // gets onStart, progress 1 of 3, progress 2 of 3 and then the failure.
                if (!new StBaseServiceImpl(context).downloadFile(info.getFile(), info.getFileUrl(), null)) {
                    handler.obtainMessage(4).sendToTarget();
                    return;
                }
            }
            // An empty list still sends start and then success, with no progress in between.
            handler.obtainMessage(3).sendToTarget();
        });
    }

    @Override
    protected void onProgress(int index) {
        if (mListener != null) {
            // The index is 1-based, so the last file of five reports 5 of 5.
            mListener.onProgress(index, mTotal);
        }
    }

    @Override
    protected void onSuccess() {
        if (mListener != null) {
            mListener.onSuccess();
        }
    }
}

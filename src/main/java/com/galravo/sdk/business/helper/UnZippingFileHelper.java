/*
 * Extracts every entry of a zip archive into a target folder on a pool thread. It reports through
 * the base handler: a start message from the calling thread, then per-entry progress, then
 * success, cancel or failure. Callers chain config(), addListener() and unZipFile(), and the
 * overridden callbacks pass handler events to the listener kept here.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.log.CLog;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.listener.IUnZippingFileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压文件：extracts a zip into a folder on a pool thread. An entry that would land outside the
 * folder makes the whole extraction fail.
 */
public final class UnZippingFileHelper extends BaseHelper {

    /**
     * Typed copy of the listener given to addListener(); it stays null until then, and every
     * callback checks it, so events with no listener are dropped.
     */
    private IUnZippingFileListener mUnZippingFileListener;

    private UnZippingFileHelper(Context context) {
        super(context);
    }

    public static UnZippingFileHelper config(Context context) {
        return new UnZippingFileHelper(context);
    }

    public UnZippingFileHelper addListener(IUnZippingFileListener listener) {
        super.registerListener(listener);
        mUnZippingFileListener = listener;
        return this;
    }

    /**
     * Does nothing when either path is empty (the file error is reported). Message 1 is posted
     * before the extraction is queued.
     */
    public void unZipFile(String zipFilePath, String toDirPath) {
        if (checkParam(zipFilePath) && checkParam(toDirPath)) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            // START is sent before the task is queued, so it sits in the handler queue ahead of
            // any progress message the pool thread posts.
            StThreadPoolUtil.getInstance().execute(() -> performUnZip(zipFilePath, toDirPath));
        }
    }

    /**
     * Runs on a pool thread. Progress is posted as message 2, in percent of the entries done; the
     * outcome as 3, 5 when setTaskInterrupted(true) stopped it between entries, or a failure.
     */
    private void performUnZip(String zipFilePath, String toDirPath) {
        try (ZipFile zipFile = new ZipFile(zipFilePath)) {
            // The canonical form resolves links and dots, so the containment check below compares
            // real locations.
            File toDir = new File(toDirPath).getCanonicalFile();
            if (!toDir.isDirectory() && !toDir.mkdirs()) {
                throw new IOException("cannot create " + toDir);
            }
            int total = zipFile.size();
            int done = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                // This is checked before each entry, so entries already written stay on disk after
                // a cancel.
                if (taskInterrupted) {
                    mHandler.obtainMessage(BaseHandler.CANCELED).sendToTarget();
                    return;
                }
                ZipEntry entry = entries.nextElement();
                File target = new File(toDir, entry.getName()).getCanonicalFile();
                // Path.startsWith compares whole name parts: with toDir /data/out, an entry ../x
                // resolves to /data/x and fails, and /data/out2 fails too rather than passing as a
                // string prefix.
                if (!target.toPath().startsWith(toDir.toPath())) {
                    throw new IOException("entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are made here as well, since a file entry may come before the
                    // entry for its folder or have none.
                    target.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    }
                }
                done++;
                // Integer percent of entries done: 4 entries give 25, 50, 75 and 100. An empty
                // archive never enters the loop, so total is not a zero divisor here.
                mHandler.obtainMessage(BaseHandler.PROGRESS, done * 100 / total).sendToTarget();
            }
            mHandler.obtainMessage(BaseHandler.SUCCESS).sendToTarget();
        } catch (IOException | RuntimeException e) {
            CLog.e("unzip " + zipFilePath + " failed: " + e);
            // The failure bypasses the message path and calls the listener directly on the handler
            // thread with code 9003; files extracted before the error are kept.
            mHandler.post(() -> {
                if (null != mUnZippingFileListener) {
                    mUnZippingFileListener.onFailure(9003L, "文件解压失败");
                }
            });
        }
    }

    @Override
    protected void onProgress(int progress) {
        if (null != mUnZippingFileListener) {
            mUnZippingFileListener.onProgress(progress);
        }
    }

    @Override
    protected void onSuccess() {
        if (null != mUnZippingFileListener) {
            mUnZippingFileListener.onSuccess();
        }
    }

    @Override
    protected void onCanceled() {
        if (null != mUnZippingFileListener) {
            mUnZippingFileListener.onCancel();
        }
    }
}

/*
 * Collects every regular file under a folder, recursively, and writes them on a pool thread into
 * one zip whose entry names are paths relative to that folder. zippingFile() checks the arguments
 * and posts the start message, zip() does the writing and posts progress per file, and the
 * overridden callbacks pass handler events to mListener. When zip() returns false or throws, the
 * caller deletes the partial zip.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.listener.IZippingFileListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩文件夹：把目录下的文件（含子目录）写入一个zip，条目名为相对该目录的路径。
 * Runs on a pool thread; the interrupt flag is checked between entries, and a cancelled or failed
 * run leaves no zip behind.
 */
public final class ZippingFileHelper extends BaseHelper {

    private IZippingFileListener mListener;

    private ZippingFileHelper(Context context) {
        super(context);
    }

    public static ZippingFileHelper config(Context context) {
        return new ZippingFileHelper(context);
    }

    public ZippingFileHelper addListener(IZippingFileListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    @Override
    protected void onProgress(int progress) {
        if (mListener != null) {
            mListener.onProgress(progress);
        }
    }

    @Override
    protected void onSuccess() {
        if (mListener != null) {
            mListener.onSuccess();
        }
    }

    @Override
    protected void onCanceled() {
        if (mListener != null) {
            mListener.onCancel();
        }
    }

    public void zippingFile(File dir, File zipFile) {
        // A missing folder, a plain file or a null target is reported as a file error on the
        // calling thread, and nothing is queued.
        if (dir == null || !dir.isDirectory() || zipFile == null) {
            mHandler.obtainMessage(BaseHandler.FILE_ERROR).sendToTarget();
            return;
        }
        mHandler.obtainMessage(BaseHandler.START).sendToTarget();
        StThreadPoolUtil.getInstance().execute(() -> {
            boolean finished;
            try {
                finished = zip(dir, zipFile);
            } catch (IOException e) {
                // The partial archive is deleted. The failure, code 9003, goes directly to the
                // listener on the handler thread instead of through a message.
                zipFile.delete();
                mHandler.post(() -> {
                    if (mListener != null) {
                        mListener.onFailure(9003L, "文件压缩失败");
                    }
                });
                return;
            }
            if (!finished) {
                zipFile.delete();
            }
            // 3 marks a finished run and 5 a cancelled one, the same codes UnZippingFileHelper
            // posts for success and cancel.
            mHandler.obtainMessage(finished ? 3 : 5).sendToTarget();
        });
    }

    /**
     * @return false when interrupted before the last entry
     */
    private boolean zip(File dir, File zipFile) throws IOException {
        if (isTaskInterrupted()) {
            return false;
        }
        List<File> files = new ArrayList<>();
        // Only files are collected, so empty subfolders leave no entry in the archive.
        listFiles(dir, files);
        if (files.isEmpty()) {
            // ZipOutputStream refuses an archive without entries: write the bare end record.
            try (FileOutputStream out = new FileOutputStream(zipFile)) {
                out.write(new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            }
            return true;
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                // A folder's URI ends in a slash, so relativize gives the path below it: for
                // folder /a and file /a/c/d.txt the entry name is c/d.txt.
                out.putNextEntry(new ZipEntry(dir.toURI().relativize(file.toURI()).getPath()));
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
                // Percent of files done, by integer division: 3 files give 33, 66 and 100.
                mHandler.obtainMessage(BaseHandler.PROGRESS, (i + 1) * 100 / files.size()).sendToTarget();
                // An interrupt seen after the last file is ignored, and the run counts as
                // finished.
                if (isTaskInterrupted() && i + 1 < files.size()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void listFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        // listFiles() returns null for an unreadable folder; that subtree is skipped instead of
        // failing the run.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }
}

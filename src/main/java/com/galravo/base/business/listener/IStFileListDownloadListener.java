package com.galravo.base.business.listener;

/**
 * Download of a list of files, one after another.
 */
public interface IStFileListDownloadListener extends IStBaseListener {
    /**
     * @param index 1-based number of the file now downloading
     * @param total number of files in the list
     */
    void onProgress(int index, int total);

    void onSuccess();
}

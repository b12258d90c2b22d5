package com.galravo.base.business.listener;

/**
 * Progress of a transfer, in percent.
 */
public interface IStProgressListener {
    void onProgress(int progress);
}

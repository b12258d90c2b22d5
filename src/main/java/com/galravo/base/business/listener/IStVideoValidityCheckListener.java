package com.galravo.base.business.listener;

/**
 * Result of checking a recorded video file.
 */
public interface IStVideoValidityCheckListener extends IStBaseListener {
    void onVideoValid();

    void onVideoInvalid();
}

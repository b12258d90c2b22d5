package com.galravo.sdk.business.listener;

/**
 * Callback for joining the screen recording and the room's sound into the video, on the main
 * thread; progress in percent.
 */
public interface IRemoteCreateVideoListener {
    void onCreateStart();

    void onCreateProgress(int progress);

    void onCreateSuccess();

    void onCreateFail();
}

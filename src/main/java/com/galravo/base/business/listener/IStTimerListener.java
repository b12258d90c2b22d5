package com.galravo.base.business.listener;

/**
 * Timer counting units up. All callbacks run on the main thread.
 */
public interface IStTimerListener {
    void onStart();

    /**
     * @param elapsed units elapsed, from 1 up to max - 1
     */
    void onProgress(int elapsed);

    void onCompletion();
}

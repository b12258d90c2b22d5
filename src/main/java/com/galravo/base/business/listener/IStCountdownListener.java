package com.galravo.base.business.listener;

/**
 * Countdown in seconds. All callbacks run on the main thread.
 */
public interface IStCountdownListener {
    void onStart();

    /**
     * @param remainingSeconds seconds left, from max - 1 down to 1
     */
    void onProgress(long remainingSeconds);

    void onCompletion();
}

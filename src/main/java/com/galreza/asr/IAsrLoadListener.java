package com.galreza.asr;

/**
 * Loading of the speech model, on the main thread: start, progress in percent, then success or
 * failure.
 */
public interface IAsrLoadListener {
    void isAsrLoadStart();

    void asrLoadingProgress(int progress);

    void isAsrLoadSuccess();

    void isAsrLoadFailed();
}

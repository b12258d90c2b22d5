package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for downloading an order's TTS audio zip. progress is in percent.
 */
public interface ITextToSpeechListener extends IStBaseListener {
    void onSuccess();

    default void onProgress(int progress) {
    }

    /**
     * 登录超时
     */
    default void onLoginTimeout() {
    }
}

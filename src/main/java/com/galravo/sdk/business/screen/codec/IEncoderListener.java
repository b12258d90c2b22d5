package com.galravo.sdk.business.screen.codec;

/**
 * Events of MediaEncoderEngine, called on its recording thread.
 */
public interface IEncoderListener {
    /**
     * Encoders and muxer are set up; capture starts next.
     */
    void onEncoderReady();

    void onEncoderStart();

    /**
     * @param code 0 when the video file was finished, otherwise a failure whose text is msg
     */
    void onEncoderEnd(int code, String msg);
}

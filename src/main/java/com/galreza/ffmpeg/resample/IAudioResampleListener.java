package com.galreza.ffmpeg.resample;

/**
 * Receives each resampled PCM frame (16 kHz, 16-bit little-endian, mono), on the resampling
 * thread.
 */
public interface IAudioResampleListener {
    void resampledAudioCallback(byte[] data);
}

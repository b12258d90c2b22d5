/*
 * A mutable settings holder whose setters return this, so one chain can fill it.
 * MediaEncoderEngine reads it once when a recording thread begins.
 */
package com.galravo.sdk.business.screen.codec;

import android.media.projection.MediaProjection;

/**
 * What MediaEncoderEngine records: the screen size and density, the output file, whether the
 * microphone is recorded too, and the projection that mirrors the screen.
 */
public class MediaEncoderInfo {
    /**
     * Pixel width of the encoded video, of both virtual displays and of the ImageReader, so
     * screenshots have the same size as the video.
     */
    private int width;
    private int height;
    /**
     * Density is passed only to the two virtual displays.
     */
    private int dpi;
    /**
     * The MediaMuxer creates the output file at this path when recording starts.
     */
    private String videoPath;
    /**
     * When true, the engine adds an AAC track from the microphone and waits for two tracks before
     * starting the muxer.
     */
    private boolean recordAudio;
    /**
     * The engine stops this projection when a recording ends, so each instance serves one
     * recording.
     */
    private MediaProjection mediaProjection;

    public int getWidth() {
        return width;
    }

    public MediaEncoderInfo setWidth(int width) {
        this.width = width;
        return this;
    }

    public int getHeight() {
        return height;
    }

    public MediaEncoderInfo setHeight(int height) {
        this.height = height;
        return this;
    }

    public int getDpi() {
        return dpi;
    }

    public MediaEncoderInfo setDpi(int dpi) {
        this.dpi = dpi;
        return this;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public MediaEncoderInfo setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        return this;
    }

    public boolean isRecordAudio() {
        return recordAudio;
    }

    public MediaEncoderInfo setRecordAudio(boolean recordAudio) {
        this.recordAudio = recordAudio;
        return this;
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public MediaEncoderInfo setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
        return this;
    }
}

package com.galravo.rtc2.sdkadapter.feature;

/**
 * The audio settings of the room: ear monitoring (never turned on) and recording. Nothing reads the
 * microphone setting back, so it is not kept.
 */
public class AudioConfig {
    private boolean recording;

    public void setEnableAudio(boolean enableAudio) {
    }

    public boolean isEnableEarMonitoring() {
        return false;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }
}

package com.galravo.rtc2.sdkadapter.feature;

/**
 * The audio settings of the room: microphone on, ear monitoring, recording.
 */
public class AudioConfig {
    private boolean enableAudio = true;
    private boolean enableEarMonitoring;
    private boolean recording;

    public boolean isEnableAudio() {
        return enableAudio;
    }

    public void setEnableAudio(boolean enableAudio) {
        this.enableAudio = enableAudio;
    }

    public boolean isEnableEarMonitoring() {
        return enableEarMonitoring;
    }

    public void setEnableEarMonitoring(boolean enableEarMonitoring) {
        this.enableEarMonitoring = enableEarMonitoring;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }
}

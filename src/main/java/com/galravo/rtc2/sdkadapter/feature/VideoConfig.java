package com.galravo.rtc2.sdkadapter.feature;

/**
 * The video settings of the room: camera on, published, mixed stream.
 */
public class VideoConfig {
    private boolean curIsMix;
    private boolean enableVideo = true;
    private boolean publishVideo = true;

    public boolean isCurIsMix() {
        return curIsMix;
    }

    public void setCurIsMix(boolean curIsMix) {
        this.curIsMix = curIsMix;
    }

    public boolean isEnableVideo() {
        return enableVideo;
    }

    public void setEnableVideo(boolean enableVideo) {
        this.enableVideo = enableVideo;
    }

    public boolean isPublishVideo() {
        return publishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }
}

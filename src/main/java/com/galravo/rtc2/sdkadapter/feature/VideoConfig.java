package com.galravo.rtc2.sdkadapter.feature;

/**
 * The video settings of the room: camera on, published, mixed stream. Nothing reads them back, so
 * none is kept.
 */
public class VideoConfig {
    public void setCurIsMix(boolean curIsMix) {
    }

    public void setEnableVideo(boolean enableVideo) {
    }

    public void setPublishVideo(boolean publishVideo) {
    }
}

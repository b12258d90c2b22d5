package com.galravo.rtc2;

import com.tencent.trtc.TRTCCloudDef;

/**
 * Receives every decoded frame of the room, local (isLocal true) and remote.
 */
@FunctionalInterface
public interface IVideoRenderListener {
    void onRenderVideoFrame(boolean isLocal, String userId, int streamType, TRTCCloudDef.TRTCVideoFrame frame);
}

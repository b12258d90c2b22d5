// Stand-in for the Tencent TRTC SDK (com.tencent.trtc.TRTCCloudDef, native audio/video cloud):
// the constants and value types the app uses, nothing more.
package com.tencent.trtc;

public class TRTCCloudDef {
    public static final int TRTC_VIDEO_PIXEL_FORMAT_I420 = 1;
    public static final int TRTC_VIDEO_BUFFER_TYPE_BYTE_ARRAY = 2;
    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 0;
    public static final int TRTC_VIDEO_STREAM_TYPE_SUB = 2;
    /** The anchor role: publishes camera and microphone on entering. */
    public static final int TRTCRoleAnchor = 20;

    /** Who enters which room, with the signature the server issued for the user. */
    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public int roomId;
        public int role = TRTCRoleAnchor;

        public TRTCParams(int sdkAppId, String userId, String userSig, int roomId, String privateMapKey, String businessInfo) {
            this.sdkAppId = sdkAppId;
            this.userId = userId;
            this.userSig = userSig;
            this.roomId = roomId;
        }
    }

    /** One I420 frame (Y plane, then U, then V). */
    public static class TRTCVideoFrame {
        public byte[] data;
        public int width;
        public int height;
        public int rotation;
    }

    /** 16-bit little-endian PCM. */
    public static class TRTCAudioFrame {
        public byte[] data;
    }

    /** Network quality of a user: 0 unknown, 1 excellent ... 6 down. */
    public static class TRTCQuality {
        public String userId;
        public int quality;
    }

    public static class TRTCVolumeInfo {
    }

    public static class TRTCAudioRecordingParams {
        public String filePath;
    }
}

package com.galravo.rtc2.sdkadapter.remoteuser;

import android.graphics.Bitmap;

import com.galravo.rtc2.IVideoRenderListener;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

/**
 * The remote users' pictures: shown in their views and, decoded, handed to the render listener.
 */
public class TRTCRemoteUserManager {

    /** What the screen shows of the remote users. */
    public interface IView {
        TXCloudVideoView getRemoteUserViewById(String userId, int streamType);

        void onRemoteViewStatusUpdate(String userId, boolean enable);

        void onSnapshotRemoteView(Bitmap bitmap);
    }

    private final TRTCCloud mTRTCCloud;
    private final IView mIView;

    public TRTCRemoteUserManager(TRTCCloud trtcCloud, IView view) {
        mTRTCCloud = trtcCloud;
        mIView = view;
    }

    /** Shows the user's picture in the view and passes its frames (isLocal false) to the listener. */
    public void remoteUserVideoAvailable(String userId, int streamType, TXCloudVideoView view, IVideoRenderListener listener) {
        mTRTCCloud.startRemoteView(userId, view);
        mTRTCCloud.setRemoteVideoRenderListener(userId, TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420, TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_BYTE_ARRAY,
                (id, type, frame) -> {
                    if (listener != null) {
                        listener.onRenderVideoFrame(false, id, type, frame);
                    }
                });
        mIView.onRemoteViewStatusUpdate(userId, true);
    }

    public void remoteUserVideoUnavailable(String userId, int streamType) {
        mTRTCCloud.stopRemoteView(userId);
        mIView.onRemoteViewStatusUpdate(userId, false);
    }

    public void removeRemoteUser(String userId) {
        mTRTCCloud.stopRemoteView(userId);
        mTRTCCloud.setRemoteVideoRenderListener(userId, TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420, TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_BYTE_ARRAY, null);
    }
}

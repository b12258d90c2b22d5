// Stand-in for the Tencent TRTC SDK's TRTCCloud (native audio/video cloud). Rooms are those of
// TRTCRoom on this machine; the camera publishes a test picture (320x240 I420, 5 frames/s), sound
// is silence (20 ms frames: captured 16 kHz mono, played 48 kHz stereo), both delivered on a
// worker thread as the SDK does; room events arrive on the main thread. The user signature must
// be one issued for the user.
package com.tencent.trtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Imitates the SDK's cloud object inside one process. Entering a room goes through TRTCRoom. A
 * daemon pump thread then ticks every 20 ms, handing out silent audio, a test pattern in place of
 * the camera on every tenth tick, and remote members' pictures. Room events are posted to the main
 * thread. No camera, microphone, screen, network or view is used.
 */
public class TRTCCloud {
    public static final int ERR_ENTER_ROOM_PARAM = -3316;
    public static final int ERR_USER_SIG_INVALID = -3320;
    public static final int ERR_USER_ID_IN_ROOM = -3321;
    private static final int BGM_MUSIC_ID = Integer.MIN_VALUE;
    private static final int WIDTH = 320, HEIGHT = 240;

    public interface BGMNotify {
        void onBGMStart(int errCode);

        void onBGMProgress(long progress, long duration);

        void onBGMComplete(int err);
    }

    private static TRTCCloud sInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TXAudioEffectManager audioEffectManager = new TXAudioEffectManager();
    private volatile TRTCCloudListener listener;
    private volatile TRTCCloudListener.TRTCVideoRenderListener localRenderListener;
    private volatile TRTCCloudListener.TRTCAudioFrameListener audioFrameListener;
    private final Map<String, TRTCCloudListener.TRTCVideoRenderListener> remoteRenderListeners = new ConcurrentHashMap<>();
    private final Set<String> remoteViews = ConcurrentHashMap.newKeySet();
    private final Map<String, TRTCCloudDef.TRTCVideoFrame> lastRemoteFrames = new ConcurrentHashMap<>();
    private volatile TRTCCloudDef.TRTCParams params;
    private volatile String roomUserId = "";
    private volatile boolean previewing;
    private volatile boolean audioCapturing;
    private volatile TRTCCloudDef.TRTCVideoFrame lastLocalFrame;
    private volatile FileOutputStream recording;
    private volatile Thread pump;
    private final Member self = new Member();
    private int cmdSeq;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCloud();
        }
        return sInstance;
    }

    public static synchronized void destroySharedInstance() {
        if (sInstance != null) {
            sInstance.exitRoom();
            sInstance.listener = null;
            sInstance = null;
        }
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        long start = System.currentTimeMillis();
        if (params == null || params.userId == null || params.userId.isEmpty() || params.roomId <= 0) {
            error(ERR_ENTER_ROOM_PARAM, "进房参数错误");
            return;
        }
        String why = TRTCRoom.checkUserSig(params.sdkAppId, params.userId, params.userSig);
        if (why != null) {
            error(ERR_USER_SIG_INVALID, why);
            return;
        }
        if (this.params != null) {
            exitRoom();
        }
        this.params = params;
        roomUserId = params.userId;
        List<TRTCRoom.Member> others = TRTCRoom.enter(params.roomId, self);
        if (others == null) {
            this.params = null;
            roomUserId = "";
            error(ERR_USER_ID_IN_ROOM, "该用户已在房间中");
            return;
        }
        long elapsed = Math.max(1, System.currentTimeMillis() - start);
        post(l -> l.onEnterRoom(elapsed));
        for (TRTCRoom.Member other : others) {
            announce(other.userId());
        }
        Thread t = new Thread(this::pumpLoop, "trtc-pump-" + params.userId);
        t.setDaemon(true);
        pump = t;
        t.start();
    }

    public void exitRoom() {
        TRTCCloudDef.TRTCParams p = params;
        if (p == null) {
            return;
        }
        params = null;
        pump = null;
        stopAudioRecording();
        audioEffectManager.stopPlayMusic(BGM_MUSIC_ID);
        remoteViews.clear();
        lastRemoteFrames.clear();
        TRTCRoom.leave(p.roomId, self, 0);
        roomUserId = "";
        post(l -> l.onExitRoom(0));
    }

    /**
     * Accepts only I420 in byte arrays and returns -1 otherwise, while the SDK also takes texture
     * formats.
     */
    public int setLocalVideoRenderListener(int pixelFormat, int bufferType, TRTCCloudListener.TRTCVideoRenderListener listener) {
        if (pixelFormat != TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420 || bufferType != TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_BYTE_ARRAY) {
            return -1;
        }
        localRenderListener = listener;
        return 0;
    }

    public int setRemoteVideoRenderListener(String userId, int pixelFormat, int bufferType, TRTCCloudListener.TRTCVideoRenderListener listener) {
        if (pixelFormat != TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420 || bufferType != TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_BYTE_ARRAY) {
            return -1;
        }
        if (listener == null) {
            remoteRenderListeners.remove(userId);
        } else {
            remoteRenderListeners.put(userId, listener);
        }
        return 0;
    }

    public void setAudioFrameListener(TRTCCloudListener.TRTCAudioFrameListener listener) {
        audioFrameListener = listener;
    }

    /**
     * Ignores the view and frontCamera and opens no camera; the flag only makes the pump publish a
     * test pattern every 200 ms.
     */
    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        previewing = true;
    }

    public void stopLocalPreview() {
        previewing = false;
    }

    /**
     * The view is ignored and nothing is drawn; the user's frames only reach the render listener
     * and snapshots.
     */
    public void startRemoteView(String userId, TXCloudVideoView view) {
        remoteViews.add(userId);
    }

    public void stopRemoteView(String userId) {
        remoteViews.remove(userId);
        lastRemoteFrames.remove(userId);
    }

    /**
     * Opens no microphone; the captured frames handed out are silence.
     */
    public void startLocalAudio() {
        audioCapturing = true;
    }

    public void stopLocalAudio() {
        audioCapturing = false;
    }

    /**
     * Does nothing here, unlike the SDK, which sets the system volume type.
     */
    public void setSystemVolumeType(int type) {
    }

    /** 0 speaker, 1 earpiece. */
    public void setAudioRoute(int route) {
    }

    /**
     * Does nothing here; the SDK plays the captured voice back in the headset.
     */
    public void enableAudioEarMonitoring(boolean enable) {
    }

    /**
     * Does nothing here; the SDK draws the image onto the published video.
     */
    public void setWatermark(Bitmap image, int streamType, float x, float y, float width) {
    }

    /** The last frame of the user (null: this device's camera), as a bitmap on the main thread. */
    public void snapshotVideo(String userId, int streamType, TRTCCloudListener.TRTCSnapshotListener listener) {
        TRTCCloudDef.TRTCVideoFrame frame = userId == null ? lastLocalFrame : lastRemoteFrames.get(userId);
        Bitmap bitmap = frame == null ? null : TRTCRoom.toBitmap(frame);
        mainHandler.post(() -> listener.onSnapshotComplete(bitmap));
    }

    /** Sends data to the other users of the room; false when not in a room. */
    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        TRTCCloudDef.TRTCParams p = params;
        if (p == null) {
            return false;
        }
        int seq;
        synchronized (this) {
            seq = ++cmdSeq;
        }
        for (TRTCRoom.Member other : TRTCRoom.others(p.roomId, p.userId)) {
            other.onCustomCmd(p.userId, cmdID, seq, data);
        }
        return true;
    }

    /**
     * Captures no screen; it only posts the started event.
     */
    public void startScreenCapture() {
        post(TRTCCloudListener::onScreenCaptureStarted);
    }

    public void stopScreenCapture() {
        post(l -> l.onScreenCaptureStopped(0));
    }

    /** Records what the room plays and this device captures (16 kHz mono PCM) into the file; 0 ok, -1 bad path. */
    public int startAudioRecording(TRTCCloudDef.TRTCAudioRecordingParams recordingParams) {
        stopAudioRecording();
        if (recordingParams == null || recordingParams.filePath == null || recordingParams.filePath.isEmpty()) {
            return -1;
        }
        try {
            recording = new FileOutputStream(recordingParams.filePath);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public void stopAudioRecording() {
        FileOutputStream out = recording;
        recording = null;
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
                // nothing more to write
            }
        }
    }

    public void playBGM(String path, BGMNotify notify) {
        audioEffectManager.setMusicObserver(BGM_MUSIC_ID, new TXAudioEffectManager.TXMusicPlayObserver() {
            @Override
            public void onStart(int id, int errCode) {
                notify.onBGMStart(errCode);
            }

            @Override
            public void onPlayProgress(int id, long curPtsMS, long durationMS) {
                notify.onBGMProgress(curPtsMS, durationMS);
            }

            @Override
            public void onComplete(int id, int errCode) {
                notify.onBGMComplete(errCode);
            }
        });
        audioEffectManager.startPlayMusic(new TXAudioEffectManager.AudioMusicParam(BGM_MUSIC_ID, path));
    }

    /**
     * Does nothing here; the SDK sets the music volume.
     */
    public void setBGMVolume(int volume) {
    }

    /**
     * Does nothing here; the SDK sets the microphone volume while music is mixed in.
     */
    public void setMicVolumeOnMixing(int volume) {
    }

    public TXAudioEffectManager getAudioEffectManager() {
        return audioEffectManager;
    }

    // ---- the room ----

    private final class Member implements TRTCRoom.Member {
        @Override
        public String userId() {
            return roomUserId;
        }

        @Override
        public TRTCCloudDef.TRTCVideoFrame captureFrame() {
            return previewing ? lastLocalFrame : null;
        }

        @Override
        public void onMemberEnter(String userId) {
            announce(userId);
        }

        @Override
        public void onMemberLeave(String userId, int reason) {
            remoteViews.remove(userId);
            lastRemoteFrames.remove(userId);
            post(l -> {
                l.onUserVideoAvailable(userId, false);
                l.onRemoteUserLeaveRoom(userId, reason);
            });
        }

        @Override
        public void onCustomCmd(String userId, int cmdId, int seq, byte[] data) {
            post(l -> l.onRecvCustomCmdMsg(userId, cmdId, seq, data));
        }
    }

    private void announce(String userId) {
        post(l -> {
            l.onRemoteUserEnterRoom(userId);
            l.onUserAudioAvailable(userId, true);
            l.onUserVideoAvailable(userId, true);
        });
    }

    private void pumpLoop() {
        Set<String> firstFrames = new HashSet<>();
        int seed = self.userId().hashCode();
        for (long tick = 0; pump == Thread.currentThread(); tick++) {
            TRTCCloudDef.TRTCParams p = params;
            if (p == null) {
                return;
            }
            TRTCCloudDef.TRTCAudioFrame captured = audioFrame(16000, 1);
            TRTCCloudListener.TRTCAudioFrameListener audioListener = audioFrameListener;
            if (audioListener != null) {
                if (audioCapturing) {
                    audioListener.onCapturedRawAudioFrame(captured);
                    audioListener.onLocalProcessedAudioFrame(captured);
                }
                audioListener.onMixedPlayAudioFrame(audioFrame(48000, 2));
            }
            // Only the captured frames (16 kHz mono silence) are written, as raw PCM; the played
            // mix is left out.
            FileOutputStream out = recording;
            if (out != null) {
                try {
                    out.write(captured.data);
                } catch (IOException e) {
                    stopAudioRecording();
                }
            }
            if (tick % 10 == 0) {
                if (previewing) {
                    TRTCCloudDef.TRTCVideoFrame frame = TRTCRoom.pattern(WIDTH, HEIGHT, seed, tick);
                    lastLocalFrame = frame;
                    TRTCCloudListener.TRTCVideoRenderListener local = localRenderListener;
                    if (local != null) {
                        local.onRenderVideoFrame(p.userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, frame);
                    }
                }
                for (String userId : new ArrayList<>(remoteViews)) {
                    TRTCRoom.Member member = TRTCRoom.find(p.roomId, userId);
                    TRTCCloudDef.TRTCVideoFrame frame = member == null ? null : member.captureFrame();
                    if (frame == null) {
                        continue;
                    }
                    lastRemoteFrames.put(userId, frame);
                    if (firstFrames.add(userId)) {
                        post(l -> l.onFirstVideoFrame(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, frame.width, frame.height));
                    }
                    TRTCCloudListener.TRTCVideoRenderListener remote = remoteRenderListeners.get(userId);
                    if (remote != null) {
                        remote.onRenderVideoFrame(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, frame);
                    }
                }
            }
            if (tick % 100 == 99) {
                // Quality is fixed at 1 (excellent) for every user rather than measured.
                TRTCCloudDef.TRTCQuality local = new TRTCCloudDef.TRTCQuality();
                local.userId = p.userId;
                local.quality = 1;
                ArrayList<TRTCCloudDef.TRTCQuality> remotes = new ArrayList<>();
                for (TRTCRoom.Member other : TRTCRoom.others(p.roomId, p.userId)) {
                    TRTCCloudDef.TRTCQuality q = new TRTCCloudDef.TRTCQuality();
                    q.userId = other.userId();
                    q.quality = 1;
                    remotes.add(q);
                }
                post(l -> l.onNetworkQuality(local, remotes));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** 20 ms of silence, 16-bit PCM. */
    private static TRTCCloudDef.TRTCAudioFrame audioFrame(int sampleRate, int channels) {
        TRTCCloudDef.TRTCAudioFrame frame = new TRTCCloudDef.TRTCAudioFrame();
        frame.data = new byte[sampleRate / 50 * channels * 2];
        return frame;
    }

    private interface Event {
        void fire(TRTCCloudListener listener);
    }

    private void post(Event event) {
        mainHandler.post(() -> {
            TRTCCloudListener l = listener;
            if (l != null) {
                event.fire(l);
            }
        });
    }

    private void error(int code, String msg) {
        post(l -> l.onError(code, msg, new Bundle()));
    }
}

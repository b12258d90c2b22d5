// Stand-in for the Tencent TRTC SDK's TXAudioEffectManager (native audio engine): plays a music
// file into the room. Nothing is heard on this machine; the playback lasts as long as the file
// would (its size at 64 kbit/s), then reports completion on the main thread.
package com.tencent.liteav.audio;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TXAudioEffectManager {
    public static final int ERR_FILE_NOT_FOUND = -4001;

    public interface TXMusicPlayObserver {
        void onStart(int id, int errCode);

        void onPlayProgress(int id, long curPtsMS, long durationMS);

        void onComplete(int id, int errCode);
    }

    public static class AudioMusicParam {
        public int id;
        public String path;

        public AudioMusicParam(int id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, TXMusicPlayObserver> observers = new HashMap<>();
    private final Map<Integer, Runnable> playing = new HashMap<>();

    public void setMusicObserver(int id, TXMusicPlayObserver observer) {
        observers.put(id, observer);
    }

    /** Starts the music; one playing with the same id stops first without completing. */
    public boolean startPlayMusic(AudioMusicParam param) {
        stopPlayMusic(param.id);
        TXMusicPlayObserver observer = observers.get(param.id);
        File file = param.path == null ? null : new File(param.path);
        if (file == null || !file.isFile()) {
            mainHandler.post(() -> {
                if (observer != null) {
                    observer.onStart(param.id, ERR_FILE_NOT_FOUND);
                    observer.onComplete(param.id, ERR_FILE_NOT_FOUND);
                }
            });
            return false;
        }
        long duration = Math.max(200L, Math.min(60_000L, file.length() / 8));
        Runnable end = () -> {
            playing.remove(param.id);
            if (observer != null) {
                observer.onPlayProgress(param.id, duration, duration);
                observer.onComplete(param.id, 0);
            }
        };
        playing.put(param.id, end);
        mainHandler.post(() -> {
            if (observer != null && playing.get(param.id) == end) {
                observer.onStart(param.id, 0);
            }
        });
        mainHandler.postDelayed(end, duration);
        return true;
    }

    public void stopPlayMusic(int id) {
        Runnable end = playing.remove(id);
        if (end != null) {
            mainHandler.removeCallbacks(end);
        }
    }
}

package com.galravo.base.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.galravo.base.log.CLog;

import java.io.IOException;

/**
 * Plays one sound at a time. The completion runs when the sound ends, and also when it cannot be
 * played, so a sequence waiting on it goes on. A stopped sound never completes.
 */
public final class StAudioPlayer {
    private MediaPlayer mPlayer;

    /**
     * Plays an audio file.
     */
    public void play(String path, Runnable onCompletion) {
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            CLog.e("play " + path + " failed: " + e);
            player.release();
            new Handler(Looper.getMainLooper()).post(onCompletion);
            return;
        }
        start(player, onCompletion);
    }

    /**
     * Plays a raw resource.
     */
    public void play(Context context, int rawRes, Runnable onCompletion) {
        stop();
        MediaPlayer player = MediaPlayer.create(context, rawRes);
        if (player == null) {
            CLog.e("play raw resource " + rawRes + " failed");
            new Handler(Looper.getMainLooper()).post(onCompletion);
            return;
        }
        start(player, onCompletion);
    }

    private void start(MediaPlayer player, Runnable onCompletion) {
        mPlayer = player;
        player.setOnCompletionListener(mp -> finish(mp, onCompletion));
        player.setOnErrorListener((mp, what, extra) -> {
            CLog.e("playback error " + what + "/" + extra);
            finish(mp, onCompletion);
            return true;
        });
        player.start();
    }

    private void finish(MediaPlayer player, Runnable onCompletion) {
        if (player == mPlayer) {
            mPlayer = null;
        }
        player.release();
        onCompletion.run();
    }

    public void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    /**
     * Stops and releases the current sound without running its completion.
     */
    public void stop() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}

package com.galreza.ffmpeg.resample;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Turns the room's playback PCM (48 kHz, 16-bit little-endian, stereo interleaved) into what the
 * speech recogniser takes (16 kHz, 16-bit little-endian, mono): the two channels are averaged, a
 * low-pass filter keeps the band under 8 kHz and every third sample is kept. The work runs on a
 * thread of its own between start() and stopResample(); frames given outside that are dropped.
 * A frame may end inside a sample: the rest is joined to the next frame.
 */
public class AudioResampleProcessor {
    private static final int FACTOR = 3;
    private static final int FRAME_BYTES = 4;
    private static final float[] TAPS = lowPass(31, 0.45f / FACTOR);

    private final BlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<>();
    private final float[] mHistory = new float[TAPS.length];
    private final byte[] mRest = new byte[FRAME_BYTES];
    private IAudioResampleListener mListener;
    private volatile Thread mThread;
    private int mHistoryPos;
    private int mRestLength;
    private long mSampleCount;

    public void setListener(IAudioResampleListener listener) {
        mListener = listener;
    }

    public synchronized void start() {
        if (mThread != null) {
            return;
        }
        mQueue.clear();
        Thread thread = new Thread(this::run, "audio-resample");
        thread.setDaemon(true);
        mThread = thread;
        thread.start();
    }

    public void setData(byte[] pcm) {
        if (mThread != null && pcm != null) {
            mQueue.offer(pcm);
        }
    }

    /**
     * Stops the thread; frames not yet resampled are dropped.
     */
    public synchronized void stopResample() {
        Thread thread = mThread;
        mThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        mQueue.clear();
    }

    private void run() {
        Thread self = Thread.currentThread();
        Arrays.fill(mHistory, 0);
        mHistoryPos = 0;
        mRestLength = 0;
        mSampleCount = 0;
        try {
            while (mThread == self) {
                byte[] out = resample(mQueue.take());
                IAudioResampleListener listener = mListener;
                if (out.length > 0 && listener != null && mThread == self) {
                    listener.resampledAudioCallback(out);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    private byte[] resample(byte[] pcm) {
        int total = mRestLength + pcm.length;
        byte[] in = new byte[total];
        System.arraycopy(mRest, 0, in, 0, mRestLength);
        System.arraycopy(pcm, 0, in, mRestLength, pcm.length);
        int frames = total / FRAME_BYTES;
        mRestLength = total - frames * FRAME_BYTES;
        System.arraycopy(in, frames * FRAME_BYTES, mRest, 0, mRestLength);

        byte[] out = new byte[(int) ((mSampleCount + frames) / FACTOR - mSampleCount / FACTOR) * 2];
        int o = 0;
        for (int f = 0; f < frames; f++) {
            int i = f * FRAME_BYTES;
            short left = (short) ((in[i] & 0xff) | (in[i + 1] << 8));
            short right = (short) ((in[i + 2] & 0xff) | (in[i + 3] << 8));
            mHistory[mHistoryPos] = (left + right) / 2f;
            mHistoryPos = (mHistoryPos + 1) % mHistory.length;
            if (++mSampleCount % FACTOR == 0) {
                float sum = 0;
                for (int k = 0; k < TAPS.length; k++) {
                    sum += TAPS[k] * mHistory[(mHistoryPos - 1 - k + mHistory.length) % mHistory.length];
                }
                int value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sum)));
                out[o++] = (byte) value;
                out[o++] = (byte) (value >> 8);
            }
        }
        return out;
    }

    /**
     * A Hamming-windowed sinc low-pass of n taps, cutoff in cycles per sample, unity gain at DC.
     */
    private static float[] lowPass(int n, float cutoff) {
        float[] taps = new float[n];
        float sum = 0;
        for (int i = 0; i < n; i++) {
            double x = i - (n - 1) / 2.0;
            double sinc = x == 0 ? 2 * cutoff : Math.sin(2 * Math.PI * cutoff * x) / (Math.PI * x);
            taps[i] = (float) (sinc * (0.54 - 0.46 * Math.cos(2 * Math.PI * i / (n - 1))));
            sum += taps[i];
        }
        for (int i = 0; i < n; i++) {
            taps[i] /= sum;
        }
        return taps;
    }
}

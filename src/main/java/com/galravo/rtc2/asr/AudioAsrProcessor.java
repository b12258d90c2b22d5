package com.galravo.rtc2.asr;

import java.util.ArrayDeque;

/**
 * The room's sound for speech recognition (16 kHz mono PCM), shared by the process: the latest
 * 30 seconds are kept, older data is dropped.
 */
public class AudioAsrProcessor {
    private static final int MAX_BYTES = 16000 * 2 * 30;

    private static AudioAsrProcessor instance;

    private final ArrayDeque<byte[]> buffer = new ArrayDeque<>();
    private int size;

    public static synchronized AudioAsrProcessor getInstance() {
        if (instance == null) {
            instance = new AudioAsrProcessor();
        }
        return instance;
    }

    public synchronized void setData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        buffer.addLast(data);
        size += data.length;
        while (size > MAX_BYTES) {
            size -= buffer.removeFirst().length;
        }
    }

    /** Ends the recording: the kept sound is dropped. */
    public synchronized void stopRecord() {
        buffer.clear();
        size = 0;
    }
}

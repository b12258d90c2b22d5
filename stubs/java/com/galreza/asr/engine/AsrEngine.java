// Stand-in for the native speech-recognition engine under com.galreza.asr.AsrHelper (a vendor
// recogniser that cannot run on the JVM). The model file is read as the engine would load it. The
// microphone is hear(text): what the device hears, given by the start console or a test, goes as
// recognised text to every engine that is listening at that moment; nothing else is ever heard.
package com.galreza.asr.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AsrEngine {
    public interface ProgressListener {
        void onProgress(int percent);
    }

    public interface TextListener {
        void onText(String text);
    }

    private static final List<AsrEngine> LISTENING = new CopyOnWriteArrayList<>();
    private volatile TextListener mListener;

    private AsrEngine() {
    }

    /**
     * Reads the model file, reporting percent read; a missing or empty file does not load.
     */
    public static AsrEngine load(File model, ProgressListener progress) throws IOException {
        if (model == null || !model.isFile() || model.length() == 0) {
            throw new IOException("no ASR model at " + model);
        }
        long total = model.length(), done = 0;
        try (InputStream in = new FileInputStream(model)) {
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                done += len;
                progress.onProgress((int) (done * 100 / total));
            }
        }
        return new AsrEngine();
    }

    /**
     * Texts heard from now on go to the listener, on the thread that hears them.
     */
    public void startListening(TextListener listener) {
        mListener = listener;
        if (!LISTENING.contains(this)) {
            LISTENING.add(this);
        }
    }

    public void stopListening() {
        LISTENING.remove(this);
        mListener = null;
    }

    /**
     * The device hears text (null or blank: silence, nothing is recognised).
     */
    public static void hear(String text) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        for (AsrEngine engine : LISTENING) {
            TextListener listener = engine.mListener;
            if (listener != null) {
                listener.onText(text);
            }
        }
    }
}

package com.galreza.asr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galreza.asr.engine.AsrEngine;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StThreadPoolUtil;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.Locale;

/**
 * 语音识别：loads the speech model from the ASR file, then listens for the answer to a question.
 * Each text heard is matched against the accept and the reject word; a text with neither (or
 * with both) is no answer and listening goes on. Listening lasts until stopAsrService or the next
 * startAsrService, also after an answer.
 */
public final class AsrHelper {
    static final int NO_ANSWER = 0;
    static final int ACCEPT = 1;
    static final int REJECT = 2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final File mAsrFile;
    private volatile AsrEngine mEngine;
    private volatile Object mSession;

    private AsrHelper(File asrFile) {
        mAsrFile = asrFile;
    }

    public static AsrHelper config(Context context, File asrFile) {
        return new AsrHelper(asrFile);
    }

    /**
     * Starts loading the model on a pool thread; the listener hears of it on the main thread.
     */
    public AsrHelper addAsrLoadListener(IAsrLoadListener listener) {
        mHandler.post(listener::isAsrLoadStart);
        StThreadPoolUtil.getInstance().execute(() -> {
            try {
                mEngine = AsrEngine.load(mAsrFile, progress -> mHandler.post(() -> listener.asrLoadingProgress(progress)));
                mHandler.post(listener::isAsrLoadSuccess);
            } catch (IOException | RuntimeException e) {
                CLog.e("ASR model load failed: " + e);
                mHandler.post(listener::isAsrLoadFailed);
            }
        });
        return this;
    }

    /**
     * Listens for the answer; each one goes to the listener on the main thread while this
     * listening lasts. Without a loaded model nothing is heard.
     */
    public void startAsrService(String acceptWord, String rejectWord, OnAsrResultListener listener) {
        if (!listen(acceptWord, rejectWord, (session, answer, text) -> mHandler.post(() -> {
            if (mSession == session) {
                listener.asrResult(answer == ACCEPT, text);
            }
        }))) {
            CLog.e("ASR model not loaded");
        }
    }

    /**
     * Listens for the answer; each one goes to the callback on the recognition thread.
     */
    public void startAsrService(String acceptWord, String rejectWord, AsrTaskMessageCallback callback) {
        if (!listen(acceptWord, rejectWord, (session, answer, text) -> callback.onSuccess(answer == ACCEPT ? text : ""))) {
            callback.onFailure("语音模型未加载", null);
        }
    }

    public boolean isAsring() {
        return mSession != null;
    }

    public void stopAsrService() {
        mSession = null;
        AsrEngine engine = mEngine;
        if (engine != null) {
            engine.stopListening();
        }
    }

    private interface AnswerSink {
        void onAnswer(Object session, int answer, String text);
    }

    /**
     * @return false when no model is loaded
     */
    private boolean listen(String acceptWord, String rejectWord, AnswerSink sink) {
        stopAsrService();
        AsrEngine engine = mEngine;
        if (engine == null) {
            return false;
        }
        Object session = new Object();
        mSession = session;
        engine.startListening(text -> {
            int answer = match(text, acceptWord, rejectWord);
            if (answer != NO_ANSWER && mSession == session) {
                sink.onAnswer(session, answer, text);
            }
        });
        return true;
    }

    /**
     * Which word the text holds. Case, full-width forms, spaces and punctuation do not count; a
     * word of letters or digits must stand apart from other letters and digits ("B" is not heard
     * in "OK BYE"). The longer word is looked for first and struck out, so "不同意" is not also
     * heard as "同意".
     */
    static int match(String text, String acceptWord, String rejectWord) {
        String heard = normalize(text);
        String accept = normalize(acceptWord);
        String reject = normalize(rejectWord);
        boolean acceptFirst = accept.length() >= reject.length();
        String first = acceptFirst ? accept : reject;
        String second = acceptFirst ? reject : accept;
        int firstAt = find(heard, first);
        boolean firstFound = firstAt >= 0;
        while (firstAt >= 0) {
            heard = heard.substring(0, firstAt) + " " + heard.substring(firstAt + first.length());
            firstAt = find(heard, first);
        }
        boolean secondFound = find(heard, second) >= 0;
        if (firstFound == secondFound) {
            return NO_ANSWER;
        }
        return firstFound == acceptFirst ? ACCEPT : REJECT;
    }

    private static String normalize(String s) {
        if (s == null) {
            return "";
        }
        return Normalizer.normalize(s, Normalizer.Form.NFKC).toUpperCase(Locale.ROOT)
                .replaceAll("[\\p{P}\\p{S}\\s]+", " ").trim();
    }

    /**
     * @return where word stands in text on its own, -1 if nowhere (or the word is empty)
     */
    private static int find(String text, String word) {
        if (word.isEmpty()) {
            return -1;
        }
        for (int at = text.indexOf(word); at >= 0; at = text.indexOf(word, at + 1)) {
            int end = at + word.length();
            boolean apartBefore = at == 0 || !isLatinOrDigit(word.charAt(0)) || !isLatinOrDigit(text.charAt(at - 1));
            boolean apartAfter = end == text.length() || !isLatinOrDigit(word.charAt(word.length() - 1)) || !isLatinOrDigit(text.charAt(end));
            if (apartBefore && apartAfter) {
                return at;
            }
        }
        return -1;
    }

    private static boolean isLatinOrDigit(char c) {
        return c < 128 && Character.isLetterOrDigit(c);
    }

    /**
     * An answer heard: isAccept for the accept word, false for the reject word; answer is the
     * text heard.
     */
    public interface OnAsrResultListener {
        void asrResult(boolean isAccept, String answer);
    }
}

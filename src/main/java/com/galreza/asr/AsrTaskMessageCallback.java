package com.galreza.asr;

/**
 * Answers heard by AsrHelper, on the recognition thread: onSuccess with the text heard when it
 * holds the accept word, with "" when it holds the reject word; onFailure when it cannot listen.
 */
public interface AsrTaskMessageCallback {
    void onSuccess(String message);

    void onFailure(String message, Throwable throwable);
}

package com.galreza.asr;

/**
 * Outcome of listening for an answer: positive or negative with a code and message, an error, or
 * no answer in time.
 */
public interface IAsrResultListener {
    void onError();

    void isOutOfTime();

    void isAsrPositive(int resultCode, String resultMsg);

    void isAsrNegative(int resultCode, String resultMsg);
}

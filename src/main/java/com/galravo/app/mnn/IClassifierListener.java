/*
 * Receives analysis results, the time recognition took, and a failure signal.
 */
package com.galravo.app.mnn;

public interface IClassifierListener {

    void onResult(ClassifierResult result);

    void onRecognizeTimeCost(long timeCost);

    void onError();

}

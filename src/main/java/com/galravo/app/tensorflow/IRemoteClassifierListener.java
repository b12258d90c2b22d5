package com.galravo.app.tensorflow;

/**
 * The TensorFlow Lite detector reports like the MNN one.
 */
public interface IRemoteClassifierListener extends com.galravo.app.mnn.IRemoteClassifierListener {
}

package com.galreza.cv;

/**
 * Called once a detector's model has been authenticated and loaded, on the thread that built the
 * detector. Never called when the model cannot be loaded.
 */
public interface ICvInitListener {
    void onInitSuccess();
}

package com.galravo.app.mnn;

/**
 * What MnnHelperManager looks for in a frame; several may be set at once.
 */
public enum ClassifierType {
    DOUBLE_FACE_DETECTION, ID_CARD_FRONT, ID_CARD_BACK, LICENSE_FRONT, LICENSE_BACK, FILE_SHOW, FACE_RECOGNIZE, GESTURE
}

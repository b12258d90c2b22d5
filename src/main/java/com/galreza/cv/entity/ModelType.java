package com.galreza.cv.entity;

/**
 * The detection models the licence server grants. The name (toString) is part of the signed text
 * and of the requests, so the constants must not be renamed.
 */
public enum ModelType {
    MODEL_CLEARLY,
    MODEL_HEAD,
    MODEL_ID,
    MODEL_LICENSE,
    MODEL_DOC,
    MODEL_HAND,
    MODEL_FACE_DET
}

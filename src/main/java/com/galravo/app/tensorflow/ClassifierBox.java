package com.galravo.app.tensorflow;

/**
 * A face box of the TensorFlow Lite detector, in the detectors' normalised coordinates.
 */
public class ClassifierBox extends com.galreza.cv.classifier.ClassifierBox {
    public ClassifierBox(float leftX, float leftY, float rightX, float rightY) {
        super(leftX, leftY, rightX, rightY);
    }
}

package com.galreza.cv.classifier;

/**
 * A detection box in coordinates normalised to the image size (0..1): top-left and bottom-right
 * corners.
 */
public class ClassifierBox {
    private final float leftX;
    private final float leftY;
    private final float rightX;
    private final float rightY;

    public ClassifierBox(float leftX, float leftY, float rightX, float rightY) {
        this.leftX = leftX;
        this.leftY = leftY;
        this.rightX = rightX;
        this.rightY = rightY;
    }

    public float getLeftX() {
        return leftX;
    }

    public float getLeftY() {
        return leftY;
    }

    public float getWidth() {
        return rightX - leftX;
    }

    public float getHeight() {
        return rightY - leftY;
    }
}

package com.galreza.cv.classifier;

/**
 * The best class of a classification and its probability.
 */
public class ClassifierProb {
    private final int label;
    private final float prob;

    public ClassifierProb(int label, float prob) {
        this.label = label;
        this.prob = prob;
    }

    public int getLabel() {
        return label;
    }

    public float getProb() {
        return prob;
    }
}

/*
 * Mutable result of one image analysis pass: a pass counter, a result code, the detected box and
 * probabilities, the frame bitmap, a start time, face data and an optional map of boxes keyed by
 * integer. Every setter returns this, so a result can be built in one chain, for example new
 * ClassifierResult().setResultCode(3).setBitmap(bm). No setter checks its input.
 */
package com.galravo.app.mnn;

import android.graphics.Bitmap;

import com.galreza.cv.classifier.ClassifierBox;
import com.galreza.cv.classifier.ClassifierProb;

import java.util.Map;

public class ClassifierResult {
    // 第多少次图像分析
    private int uniqueIdentifier;
    private int resultCode;
    private ClassifierBox classifierBox;
    private ClassifierProb classifierProb;
    private Bitmap bitmap;
    private int startTime;
    // 屏幕上的人脸数
    private int headNumInScreen;
    /**
     * Set on its own, apart from classifierBoxHashMap and headNumInScreen; nothing here keeps the
     * three consistent.
     */
    private boolean doubleFaceInScreen;
    /**
     * Its presence alone decides isDoubleFaceClassifierResult.
     */
    private Map<Integer, ClassifierBox> classifierBoxHashMap;

    public int getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public ClassifierResult setUniqueIdentifier(int uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
        return this;
    }

    public int getResultCode() {
        return resultCode;
    }

    public ClassifierResult setResultCode(int resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    public ClassifierBox getClassifierBox() {
        return classifierBox;
    }

    public ClassifierResult setClassifierBox(ClassifierBox classifierBox) {
        this.classifierBox = classifierBox;
        return this;
    }

    public ClassifierProb getClassifierProb() {
        return classifierProb;
    }

    public ClassifierResult setClassifierProb(ClassifierProb classifierProb) {
        this.classifierProb = classifierProb;
        return this;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ClassifierResult setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public int getStartTime() {
        return startTime;
    }

    public ClassifierResult setStartTime(int startTime) {
        this.startTime = startTime;
        return this;
    }

    public int getHeadNumInScreen() {
        return headNumInScreen;
    }

    public ClassifierResult setHeadNumInScreen(int headNumInScreen) {
        this.headNumInScreen = headNumInScreen;
        return this;
    }

    public boolean isDoubleFaceInScreen() {
        return doubleFaceInScreen;
    }

    public ClassifierResult setDoubleFaceInScreen(boolean doubleFaceInScreen) {
        this.doubleFaceInScreen = doubleFaceInScreen;
        return this;
    }

    public Map<Integer, ClassifierBox> getClassifierBoxHashMap() {
        return classifierBoxHashMap;
    }

    public ClassifierResult setClassifierBoxHashMap(Map<Integer, ClassifierBox> classifierBoxHashMap) {
        this.classifierBoxHashMap = classifierBoxHashMap;
        return this;
    }

    /**
     * Depends only on whether a box map was set, not on doubleFaceInScreen or headNumInScreen; an
     * empty map still gives true, and setting null gives false again.
     */
    public boolean isDoubleFaceClassifierResult() {
        return classifierBoxHashMap != null;
    }


}

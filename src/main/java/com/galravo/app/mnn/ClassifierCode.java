/*
 * Lists the image analysis kinds, each with a fixed integer code from 1 to 7 that getValue
 * returns.
 */
package com.galravo.app.mnn;

/**
 * 图像分析唯一标识
 */
public enum ClassifierCode {
    GESTURE_UP(1), GESTURE_DOWN(2), ID_CARD_FRONT(3), ID_CARD_BACK(4), LICENSE_FRONT(5), LICENSE_BACK(6), FILE_SHOW(7);
    private final int value;

    // 构造方法
    ClassifierCode(int value) {
        this.value = value;
    }

    // 一个取值方法
    public int getValue() {
        return value;
    }
}

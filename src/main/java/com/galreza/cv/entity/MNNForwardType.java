/*
 * Maps each forward backend constant to a fixed integer code that getType returns to callers.
 */
package com.galreza.cv.entity;

public enum MNNForwardType {
    FORWARD_CPU(0),
    FORWARD_OPENCL(3),
    FORWARD_AUTO(4),
    FORWARD_OPENGL(6),
    FORWARD_VULKAN(7);

    private int type;

    MNNForwardType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }
}

/*
 * Carries one video frame: its bytes, size, rotation, stream type and whether it is local. All
 * fields are fixed by the constructor except firstFrame. SurfaceViewTemplate sets firstFrame on
 * frames that arrive from a new user id, so that its draw thread skips them.
 */
package com.galravo.rtc2;

public class SurfaceViewData {
    private boolean local;
    private byte[] data;
    private int width;
    private int height;
    private int rotation;
    private int streamType;
    /**
     * Defaults to false, so a frame is drawn unless the queueing view flags it.
     */
    private boolean firstFrame = false;

    public SurfaceViewData(boolean local, byte[] data, int width, int height, int rotation, int streamType) {
        this.local = local;
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.streamType = streamType;
    }

    public byte[] getData() {
        return data;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getStreamType() {
        return streamType;
    }

    public int getWidth() {
        return width;
    }

    public boolean isFirstFrame() {
        return firstFrame;
    }

    public boolean isLocal() {
        return local;
    }

    public void setFirstFrame(boolean firstFrame) {
        this.firstFrame = firstFrame;
    }
}

package com.galravo.common.util;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;

import java.io.File;

/**
 * Drives one CameraView for a screen: the mode is chosen once with initPictureMode or
 * initVideoMode, before the first onResume, because changing the mode of an open camera closes and
 * reopens it. The orientation is whatever the screen's listener last reported (0 until then).
 */
public class StCameraViewManager {
    private CameraView mCameraView;
    private int mCameraOrientation;

    /**
     * Flash starts at AUTO, the state the picture screens show first; a picture takes no sound.
     */
    public void initPictureMode(CameraView cameraView, CameraListener listener) {
        init(cameraView, Mode.PICTURE, listener);
        cameraView.setAudio(Audio.OFF);
        cameraView.setFlash(Flash.AUTO);
    }

    public void initVideoMode(CameraView cameraView, CameraListener listener) {
        init(cameraView, Mode.VIDEO, listener);
    }

    private void init(CameraView cameraView, Mode mode, CameraListener listener) {
        mCameraView = cameraView;
        cameraView.setMode(mode);
        cameraView.addCameraListener(listener);
    }

    /**
     * Opens the camera. Failures to open reach the listener's onCameraError.
     */
    public void onResume() {
        if (mCameraView != null) {
            mCameraView.open();
        }
    }

    public void onPause() {
        if (mCameraView != null) {
            mCameraView.close();
        }
    }

    public void onDestroy() {
        if (mCameraView != null) {
            mCameraView.destroy();
        }
    }

    /**
     * The picture arrives in the listener's onPictureTaken.
     */
    public void takePicture() {
        if (mCameraView != null) {
            mCameraView.takePicture();
        }
    }

    public void setFlash(Flash flash) {
        if (mCameraView != null) {
            mCameraView.setFlash(flash);
        }
    }

    public void toggleFacing() {
        if (mCameraView != null) {
            mCameraView.toggleFacing();
        }
    }

    /**
     * Records into the file until stopRecording; the listener's onVideoTaken then reports it.
     */
    public void startRecording(File file) {
        if (mCameraView != null) {
            mCameraView.takeVideo(file);
        }
    }

    public void stopRecording() {
        if (mCameraView != null) {
            mCameraView.stopVideo();
        }
    }

    public int getCameraOrientation() {
        return mCameraOrientation;
    }

    public void setCameraOrientation(int cameraOrientation) {
        mCameraOrientation = cameraOrientation;
    }
}

/*
 * Screen-recording callbacks for ready, start, a finished video File, or a failure message, with
 * no login timeout.
 */
package com.galravo.sdk.business.listener;

import java.io.File;

public interface IRemoteScreenRecordListener {
    void onRecordScreenReady();

    void onRecordScreenStart();

    void onRecordScreenSuccess(File videoFile);

    void onRecordScreenFail(String msg);
}

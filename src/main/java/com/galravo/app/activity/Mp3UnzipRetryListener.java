/*
 * Retry button action for a failed audio unzip. It reruns unZipMp3File with the zip path and
 * target folder kept by the Mp3UnzipListener that reported the failure.
 */
package com.galravo.app.activity;

import android.view.View;

import com.galravo.base.business.listener.OnNonDoubleClickListener;

 class Mp3UnzipRetryListener extends OnNonDoubleClickListener {
    final Mp3UnzipListener listener;

    Mp3UnzipRetryListener(Mp3UnzipListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNonDoubleClick(View view) {
        listener.activity.unZipMp3File(listener.zipPath, listener.unzipDir);
    }
}

/*
 * Retry button action used when the speech download reported success but the zip file or target
 * folder was missing. It requests downloadMp3Zip again for the same zipId.
 */
package com.galravo.app.activity;

import android.view.View;

import com.galravo.base.business.listener.OnNonDoubleClickListener;

 class TtsCompletionRetryListener extends OnNonDoubleClickListener {
    final TtsDownloadListener listener;

    TtsCompletionRetryListener(TtsDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNonDoubleClick(View view) {
        listener.activity.downloadMp3Zip(listener.zipId);
    }
}

/*
 * Retry button action for a failed speech download, shown with the error description. It calls
 * downloadMp3Zip again for the failing listener's zipId.
 */
package com.galravo.app.activity;

import android.view.View;

import com.galravo.base.business.listener.OnNonDoubleClickListener;

 class TtsFailureRetryListener extends OnNonDoubleClickListener {
    final TtsDownloadListener listener;

    TtsFailureRetryListener(TtsDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNonDoubleClick(View view) {
        listener.activity.downloadMp3Zip(listener.zipId);
    }
}

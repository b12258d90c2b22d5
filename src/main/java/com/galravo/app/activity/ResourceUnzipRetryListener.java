/*
 * Retry button action for a failed resource unzip. It calls unZipResourceFile again with the zip
 * path held by the ResourceUnzipListener that reported the failure.
 */
package com.galravo.app.activity;

import android.view.View;

import com.galravo.base.business.listener.OnNonDoubleClickListener;

 class ResourceUnzipRetryListener extends OnNonDoubleClickListener {
    final ResourceUnzipListener listener;

    ResourceUnzipRetryListener(ResourceUnzipListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNonDoubleClick(View view) {
        listener.activity.unZipResourceFile(listener.zipPath);
    }
}

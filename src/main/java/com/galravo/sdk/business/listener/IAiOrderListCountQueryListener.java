package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for the order counts of the home screen, one per list. The wait-to-upload count comes
 * from the local files, the others from the server.
 */
public interface IAiOrderListCountQueryListener extends IStBaseListener {
    void onSuccess(int wait2RecordCount, int wait2UploadCount, int wait2AuditCount, int rejectedCount, int completedCount, int revokedCount);

    void onLoginTimeout();
}

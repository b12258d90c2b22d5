package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for the version check. getResourceInfo comes first, then exactly one of haveUpdate
 * and noUpdate.
 */
public interface IVersionUpdateListener extends IStBaseListener {
    void haveUpdate(String url, String md5);

    void noUpdate();

    void getResourceInfo(String aiFileUrl, String aiFileMd5, String asrFileUrl, String asrFileMd5);
}

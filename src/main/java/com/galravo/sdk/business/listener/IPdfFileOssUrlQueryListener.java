package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for asking the download address of an order's PDF file.
 */
public interface IPdfFileOssUrlQueryListener extends IStBaseListener {
    void onSuccess(String ossUrl);

    void onLoginTimeout();
}

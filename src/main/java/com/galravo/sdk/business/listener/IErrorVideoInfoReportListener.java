/*
 * Callbacks for reporting error video info: a bare success signal or a login timeout.
 */
package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

public interface IErrorVideoInfoReportListener extends IStBaseListener {
    void onSuccess();

    /**
     * 登录超时
     */
    void onLoginTimeout();
}

/*
 * Callback contract for a liveness check, reporting either success with a forced-logout flag or a
 * login timeout.
 */
package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

public interface IAgentAliveListener extends IStBaseListener {
    /**
     * 验证成功
     *
     * @param force 为true表示被强制登出
     */
    void onSuccess(boolean force);

    /**
     * 登录超时，token过期
     */
    void onLoginTimeout();
}

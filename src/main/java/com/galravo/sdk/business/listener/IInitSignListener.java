/*
 * Callbacks for sign initialisation: a bare success or a login timeout.
 */
package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

public interface IInitSignListener extends IStBaseListener {
    void onSuccess();

    void onLoginTimeout();
}

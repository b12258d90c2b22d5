/*
 * Callbacks for submitting a pop order: a bare success or a login timeout.
 */
package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

public interface IPopOrderSubmitListener extends IStBaseListener {
    void onSuccess();

    void onLoginTimeout();
}

/*
 * Callbacks for selecting a scene: a bare success or a login timeout.
 */
package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

public interface ISelectSceneListener extends IStBaseListener {
    void onSuccess();

    void onLoginTimeout();
}

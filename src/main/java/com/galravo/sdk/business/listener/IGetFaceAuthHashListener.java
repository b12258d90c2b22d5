/*
 * Callbacks for fetching a face auth hash, delivering an env id and a hash string.
 */
package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

public interface IGetFaceAuthHashListener extends IStBaseListener {
    void onSuccess(String envId, String hashStr);

    void onLoginTimeout();
}

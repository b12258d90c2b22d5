/*
 * Callbacks for saving sign data, delivering a sign URL on success.
 */
package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

public interface ISaveSignDataListener extends IStBaseListener {
    void onSuccess(String signUrl);

    void onLoginTimeout();
}

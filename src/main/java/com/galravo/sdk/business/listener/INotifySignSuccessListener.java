/*
 * Callbacks for a sign-success notice; even the success call carries an error message string.
 */
package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

public interface INotifySignSuccessListener extends IStBaseListener{
    void onSuccess(String errorMsg);

    void onLoginTimeout();
}

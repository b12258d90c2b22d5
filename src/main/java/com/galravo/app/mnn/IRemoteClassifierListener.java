/*
 * Receives a single visibility flag per result, or an error without details.
 */
package com.galravo.app.mnn;

public interface IRemoteClassifierListener {

    void onResult(boolean visible);

    void onError();

}

/*
 * Callback that receives each location result as an StLocationInfo.
 */
package com.galreza.sdk.location;

public interface ILocationListener {
    void onReceiveLocation(StLocationInfo locationInfo);
}

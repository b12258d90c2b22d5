/*
 * Adapts the location SDK's callbacks to ILocationListener. Each BDLocation becomes an
 * StLocationInfo carrying the address, province, city and district and is passed to the wrapped
 * listener; diagnostic messages are only logged.
 */
package com.galreza.sdk.location;

import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;

public abstract class IStLocationListener extends BDAbstractLocationListener {

    private ILocationListener mILocationListener;

    /**
     * The listener must not be null, because onReceiveLocation calls it without a check.
     */
    public IStLocationListener(ILocationListener listener) {
        mILocationListener = listener;
    }

    @Override
    public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
        super.onLocDiagnosticMessage(locType, diagnosticType, diagnosticMessage);
        Log.e("location=", locType + " " + diagnosticType + " " + diagnosticMessage);
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        double lat = bdLocation.getLatitude();
        double lon = bdLocation.getLongitude();
        int errorCode = bdLocation.getLocType();
        String addr = bdLocation.getAddrStr();

        Log.e("location", "province = " + bdLocation.getProvince() + ",city = " + bdLocation.getCity() + ",citycode = " + bdLocation.getCityCode());

        StLocationInfo locationInfo = new StLocationInfo()
                .setDetailLocation(addr)
                .setProvince(bdLocation.getProvince())
                .setCity(bdLocation.getCity())
                .setDistrict(bdLocation.getDistrict());
        // Only the address fields are forwarded; latitude, longitude and location type do not
        // reach the listener.
        mILocationListener.onReceiveLocation(locationInfo);
    }
}

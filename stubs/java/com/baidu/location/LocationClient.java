// Stand-in for the Baidu location SDK (com.baidu.lbsyun:BaiduMapSDK_Location, not served here):
// each start() takes the device's last known fix from Android's LocationManager (GPS, then
// network, as the location mode allows), asks android.location.Geocoder for its address when the
// option wants one, and delivers ONE BDLocation to the listeners on the main looper. Coordinates
// stay as the device gives them (WGS84).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    /** Counts start and stop calls, so a result of an earlier start is never delivered. */
    private int mRequest;

    public LocationClient(Context context) {
        mContext = context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        final int request = ++mRequest;
        final LocationClientOption option = mOption;
        // The geocoder may go to the network, so the lookup runs off the main thread.
        new Thread(() -> {
            final BDLocation location = locate(option);
            mMainHandler.post(() -> {
                if (request != mRequest) {
                    return;
                }
                for (BDAbstractLocationListener listener : new ArrayList<>(mListeners)) {
                    listener.onReceiveLocation(location);
                }
            });
        }, "LocationClient").start();
    }

    public void stop() {
        mRequest++;
    }

    private BDLocation locate(LocationClientOption option) {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        int locType = BDLocation.TypeCriteriaException;
        if (option.locationMode != LocationClientOption.LocationMode.Battery_Saving) {
            fix = lastKnown(manager, LocationManager.GPS_PROVIDER);
            locType = BDLocation.TypeGpsLocation;
        }
        if (fix == null && option.locationMode != LocationClientOption.LocationMode.Device_Sensors) {
            fix = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
            locType = BDLocation.TypeNetWorkLocation;
        }
        if (fix == null) {
            return new BDLocation(BDLocation.TypeCriteriaException, Double.MIN_VALUE, Double.MIN_VALUE,
                    null, null, null, null);
        }
        Address address = option.isNeedAddress ? address(fix) : null;
        if (address == null) {
            return new BDLocation(locType, fix.getLatitude(), fix.getLongitude(), null, null, null, null);
        }
        return new BDLocation(locType, fix.getLatitude(), fix.getLongitude(),
                address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null,
                address.getAdminArea(), address.getLocality(), address.getSubLocality());
    }

    private static Location lastKnown(LocationManager manager, String provider) {
        try {
            return manager != null && manager.isProviderEnabled(provider)
                    ? manager.getLastKnownLocation(provider) : null;
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private Address address(Location fix) {
        try {
            List<Address> addresses = new Geocoder(mContext, Locale.CHINA)
                    .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Builder-style wrapper around the location client. Callers chain config, addListener, init and
 * then start. init registers whichever listener addListener last created, so addListener must come
 * first. init configures a high-accuracy, single-fix request with address details; start and stop
 * do nothing until init has created the client.
 */
package com.galreza.sdk.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class StLocationHelper {
    private LocationClient mLocationClient;
    private Context mContext;
    private IStLocationListener mStBaiduLocationListener;
    /**
     * Mirrors only start and stop calls, not whether a result has arrived; after a single fix it
     * stays true until stop.
     */
    private boolean isLocating;

    /**
     * The form callers implement: each result arrives as onLocationChanged.
     */
    public interface StLocationChangeListener extends ILocationListener {
        void onLocationChanged(StLocationInfo info);

        /**
         * Routes the ILocationListener callback to onLocationChanged, so implementers write only
         * that method.
         */
        @Override
        default void onReceiveLocation(StLocationInfo locationInfo) {
            onLocationChanged(locationInfo);
        }
    }

    private StLocationHelper(Context context) {
        mContext = context;
    }

    /**
     * Each call returns a new helper with no listener or client; nothing is shared between
     * instances.
     */
    public static StLocationHelper config(Context context) {
        return new StLocationHelper(context);
    }

    public StLocationHelper addListener(ILocationListener listener) {
        // IStLocationListener is abstract, so an anonymous subclass is needed; it only delegates
        // to the base conversion. Calling this again after init replaces the field but not the
        // listener already registered on the client.
        mStBaiduLocationListener = new IStLocationListener(listener) {
            @Override
            public void onReceiveLocation(BDLocation location) {
                super.onReceiveLocation(location);
            }
        };
        return this;
    }

    public StLocationHelper init() {
        // The application context keeps the client from holding on to an activity. The WiFi cache
        // timeout set below works out to 5 * 60 * 1000 = 300000 ms, five minutes.
        mLocationClient = new LocationClient(mContext.getApplicationContext());
        mLocationClient.registerLocationListener(mStBaiduLocationListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //可选，设置定位模式，默认高精度
        //LocationMode.Hight_Accuracy：高精度；
        //LocationMode. Battery_Saving：低功耗；
        //LocationMode. Device_Sensors：仅使用设备；
        option.setCoorType("bd09ll");
        //可选，设置返回经纬度坐标类型，默认gcj02
        //gcj02：国测局坐标；
        //bd09ll：百度经纬度坐标；
        //bd09：百度墨卡托坐标；
        //海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标

        option.setScanSpan(0);
        //可选，设置发起定位请求的间隔，int类型，单位ms
        //如果设置为0，则代表单次定位，即仅定位一次，默认为0
        //如果设置非0，需设置1000ms以上才有效
        option.setOpenGps(true);
        //可选，设置是否使用gps，默认false
        //使用高精度和仅用设备两种定位模式的，参数必须设置为true
        option.setLocationNotify(false);
        //可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false
        option.setIgnoreKillProcess(true);
        //可选，定位SDK内部是一个service，并放到了独立进程。
        //设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)

        option.SetIgnoreCacheException(false);
        //可选，设置是否收集Crash信息，默认收集，即参数为false
        option.setWifiCacheTimeOut(5 * 60 * 1000);
        //可选
        //如果设置了该接口，首次启动定位时，会先判断当前WiFi是否超出有效期，
        // 若超出有效期，会先重新扫描WiFi，然后定位
        option.setEnableSimulateGps(false);
        //可选，设置是否需要过滤GPS仿真结果，默认需要，即参数为false

        option.setIsNeedAddress(true);
        //可选，是否需要地址信息，默认为不需要，即参数为false
        //如果开发者需要获得当前点的地址信息，此处必须为true
        option.setIsNeedLocationDescribe(true);
        //可选，是否需要位置描述信息，默认为不需要，即参数为false
        //如果开发者需要获得当前点的位置信息，此处必须为true

        mLocationClient.setLocOption(option);
        return this;
    }

    public boolean isLocating() {
        return isLocating;
    }

    public void start() {
        if (mLocationClient != null) {
            mLocationClient.start();
            isLocating = true;
        }
    }

    public void stop() {
        if (mLocationClient != null) {
            mLocationClient.stop();
            isLocating = false;
        }
    }
}

package com.galreza.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.galravo.app.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Locating as the prepare-record screen does (config, addListener, init, start), with the test as
 * the device: its fixes through Robolectric's LocationManager, its addresses through the geocoder.
 */
@Config(shadows = StLocationHelperTest.DeviceGeocoder.class)
public class StLocationHelperTest extends AppTest {
    private final List<StLocationInfo> results = new ArrayList<>();
    private LocationManager locationManager;
    private StLocationHelper helper;

    /**
     * The device's geocoder: one address table for every Geocoder (Robolectric's own keeps one per
     * instance, and the location client makes its own).
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /** A place the device knows: "浙江省杭州市西湖区文三路", for instance. */
    public static Address address(String province, String city, String district, String line) {
        Address address = new Address(Locale.CHINA);
        address.setAdminArea(province);
        address.setLocality(city);
        address.setSubLocality(district);
        address.setAddressLine(0, line);
        return address;
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceGeocoder.addresses = Collections.emptyList();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        helper = StLocationHelper.config(context)
                .addListener(new StLocationHelper.StLocationChangeListener() {
                    @Override
                    public void onLocationChanged(StLocationInfo info) {
                        results.add(info);
                    }
                })
                .init();
    }

    private void fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(provider, true);
        shadowOf(locationManager).setLastKnownLocation(provider, location);
    }

    /** Waits for a result, then lets more time pass to show that no second one comes. */
    private void awaitOneResult() {
        waitFor(() -> !results.isEmpty());
        pass(2000);
        assertEquals(1, results.size());
    }

    @Test
    public void aFixWithAnAddressArrivesOnceWithProvinceCityAndDistrict() {
        fix(LocationManager.GPS_PROVIDER, 30.27, 120.13);
        DeviceGeocoder.addresses = Collections.singletonList(address("浙江省", "杭州市", "西湖区", "浙江省杭州市西湖区文三路"));

        helper.start();
        awaitOneResult();

        StLocationInfo info = results.get(0);
        assertEquals("浙江省杭州市西湖区文三路", info.getDetailLocation());
        assertEquals("浙江省", info.getProvince());
        assertEquals("杭州市", info.getCity());
        assertEquals("西湖区", info.getDistrict());
    }

    @Test
    public void noFixOrNoAddressGivesAResultWithoutLocation() {
        // Location switched off: still one answer, without an address (the screen says "定位获取失败").
        DeviceGeocoder.addresses = Collections.singletonList(address("浙江省", "杭州市", "西湖区", "浙江省杭州市西湖区文三路"));
        helper.start();
        awaitOneResult();
        assertNull(results.get(0).getDetailLocation());
        assertNull(results.get(0).getProvince());

        // A fix the geocoder knows no address for.
        results.clear();
        fix(LocationManager.GPS_PROVIDER, 0.5, 0.5);
        DeviceGeocoder.addresses = Collections.emptyList();
        helper.start();
        awaitOneResult();
        assertNull(results.get(0).getDetailLocation());
    }

    @Test
    public void stopDropsTheResultOfTheRunningStart() {
        fix(LocationManager.GPS_PROVIDER, 30.27, 120.13);
        DeviceGeocoder.addresses = Collections.singletonList(address("浙江省", "杭州市", "西湖区", "浙江省杭州市西湖区文三路"));

        helper.start();
        helper.stop();
        pass(2000);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        pass(2000);
        assertEquals(0, results.size());

        // "再试一次" starts the same helper again.
        helper.start();
        awaitOneResult();
    }
}

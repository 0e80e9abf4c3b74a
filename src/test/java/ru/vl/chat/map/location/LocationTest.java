package ru.vl.chat.map.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.vl.chat.map.osmdroid.org.osmdroid.util.LocationUtils;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.NetworkLocationIgnorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void mediationKeepsTheBetterFix() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        DeviceGpsLocator gps = new DeviceGpsLocator(manager, 0, 0);
        DeviceCoarseLocator network = new DeviceCoarseLocator(manager, 0, 0);
        DeviceMediationLocator locator = new DeviceMediationLocator(new DeviceLocator[]{gps, network});
        final Location[] told = new Location[1];
        locator.setLocationChangedListener(new DeviceLocator.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                told[0] = location;
            }
        }, 0);
        locator.startLocating();

        Location accurate = fix(LocationManager.GPS_PROVIDER, 100000, 5);
        shadowOf(manager).simulateLocation(accurate);
        assertSame(accurate, told[0]);
        // A newer but much less accurate network fix within two minutes loses.
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 110000, 500));
        assertSame(accurate, locator.getLastKnownLocation());
        // A fix more than two minutes newer wins whatever its accuracy.
        Location later = fix(LocationManager.NETWORK_PROVIDER, 300000, 900);
        shadowOf(manager).simulateLocation(later);
        assertSame(later, told[0]);
        locator.stopLocating();
    }

    @Test
    public void gpsIsPreferredUnlessNetworkIsMuchNewer() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertNull(LocationUtils.getLastKnownLocation(null));
        Location gps = fix(LocationManager.GPS_PROVIDER, 100000, 5);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 110000, 5));
        assertSame(gps, LocationUtils.getLastKnownLocation(manager));
        Location network = fix(LocationManager.NETWORK_PROVIDER, 110001, 5);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        assertSame(network, LocationUtils.getLastKnownLocation(manager));

        NetworkLocationIgnorer ignorer = new NetworkLocationIgnorer();
        assertFalse(ignorer.shouldIgnore("network", 1000));
        assertFalse(ignorer.shouldIgnore("gps", 2000));
        assertTrue(ignorer.shouldIgnore("network", 5000));
        assertFalse(ignorer.shouldIgnore("network", 12000));
    }
}

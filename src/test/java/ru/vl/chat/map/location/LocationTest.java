/*
 * Tests the location helpers. DeviceMediationLocator chooses between a GPS locator and a network
 * locator, LocationUtils picks a last known fix, and NetworkLocationIgnorer decides when to skip
 * network fixes. GeoUtils handles distances, destination points, tile coordinates and intent
 * extras. Fixes are pushed through the shadow LocationManager, and the main looper is idled after
 * each one so callbacks run before the asserts.
 */
package ru.vl.chat.map.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.LocationUtils;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.NetworkLocationIgnorer;
import ru.vl.chat.map.util.GeoUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Only provider, time and accuracy matter to the choices tested here, so the coordinates stay
     * at zero.
     */
    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    private static void simulate(LocationManager manager, Location location) {
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mediationKeepsTheBetterFix() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        DeviceGpsLocator gps = new DeviceGpsLocator(manager, 0, 0);
        DeviceCoarseLocator network = new DeviceCoarseLocator(manager, 0, 0);
        // The mediator wraps both locators. Its listener and its last known location reflect the
        // fix it judges best.
        DeviceMediationLocator locator = new DeviceMediationLocator(new DeviceLocator[]{gps, network});
        final Location[] told = new Location[1];
        locator.setLocationChangedListener(new DeviceLocator.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                told[0] = location;
            }
        }, 0);
        locator.startLocating();

        simulate(manager, fix(LocationManager.GPS_PROVIDER, 100000, 5));
        assertEquals(100000, told[0].getTime());
        // A newer but much less accurate network fix within two minutes loses.
        simulate(manager, fix(LocationManager.NETWORK_PROVIDER, 110000, 500));
        // The network fix is 10 000 ms newer, but 500 m against 5 m, so the GPS fix at 100000
        // stays.
        assertEquals(100000, locator.getLastKnownLocation().getTime());
        // A fix more than two minutes newer wins whatever its accuracy.
        simulate(manager, fix(LocationManager.NETWORK_PROVIDER, 300000, 900));
        // 300000 − 100000 = 200000 ms, over two minutes, so this fix wins despite its 900 m
        // accuracy.
        assertEquals(300000, told[0].getTime());
        locator.stopLocating();
    }

    @Test
    public void gpsIsPreferredUnlessNetworkIsMuchNewer() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A null manager gives a null location.
        assertNull(LocationUtils.getLastKnownLocation(null));
        Location gps = fix(LocationManager.GPS_PROVIDER, 100000, 5);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 110000, 5));
        // With equal accuracy, a network fix 10 000 ms newer still loses to GPS. At 110001, 10 001
        // ms newer, it wins, so the cutoff lies exactly at 10 s.
        assertSame(gps, LocationUtils.getLastKnownLocation(manager));
        Location network = fix(LocationManager.NETWORK_PROVIDER, 110001, 5);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        assertSame(network, LocationUtils.getLastKnownLocation(manager));

        // Times are in ms. Network at 1000 is kept and GPS arrives at 2000. Network at 5000, 3000
        // ms after that GPS fix, is ignored. Network at 12000, 10 000 ms after it, is kept again.
        NetworkLocationIgnorer ignorer = new NetworkLocationIgnorer();
        assertFalse(ignorer.shouldIgnore(LocationManager.NETWORK_PROVIDER, 1000));
        assertFalse(ignorer.shouldIgnore(LocationManager.GPS_PROVIDER, 2000));
        assertTrue(ignorer.shouldIgnore(LocationManager.NETWORK_PROVIDER, 5000));
        assertFalse(ignorer.shouldIgnore(LocationManager.NETWORK_PROVIDER, 12000));
    }

    @Test
    public void geoUtilsMeasuresMovesAndCarriesPoints() {
        GeoPoint start = new GeoPoint(43.0, 131.0);
        // Bearing 0 is due north. Moving 1000 m must measure back as 1000 m to within 1 m and
        // leave the longitude unchanged.
        GeoPoint north = GeoUtils.coordinatesFromCoordinatesAndDistanceAndBearing(start, 1000, 0);
        assertEquals(1000, GeoUtils.distanceBetweenLocations(start, north), 1);
        assertEquals(start.getLongitudeE6(), north.getLongitudeE6());
        // A zero distance returns the very same GeoPoint object.
        assertSame(start, GeoUtils.coordinatesFromCoordinatesAndDistanceAndBearing(start, 0, 90));
        // 0.001° of latitude is about 111 m, and this method returns whole metres.
        assertEquals(111, GeoUtils.distanceBetweenLocation_Equirectangular(43.0, 131.0, 43.001, 131.0));
        // At zoom 1 there are 2 rows, and latitude 0 falls in row 1. At zoom 2, Google row 0
        // becomes MBTiles row 2²−1−0 = 3, because MBTiles counts rows from the bottom. Longitude 0
        // is the start of column 2 out of 4.
        assertEquals(1, GeoUtils.latitudeToGoogleY(0, (byte) 1));
        assertEquals(3, GeoUtils.googleYToMBTilesRow(0, (byte) 2));
        assertEquals(2, GeoUtils.longitudeToGoogleX(0, (byte) 2));

        Intent intent = new Intent();
        // An intent without location extras gives null.
        assertNull(GeoUtils.getLocationFromIntent(intent));
        GeoUtils.putLocationToIntent(GeoUtils.newlocation(43.5, 131.5), intent);
        assertEquals(131.5, GeoUtils.getLocationFromIntent(intent).getLongitude(), 0);
    }
}

/*
 * Checks that the application's shared DeviceLocationController reports the better of a GPS fix
 * and a network fix as its own position. Fixes are fed through the shadow LocationManager, and the
 * main looper is idled before the position is read.
 */
package ru.vl.chat.map.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.vl.chat.Application;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceLocationControllerTest {

    /**
     * Longitude is fixed at 131.9, so competing fixes differ only in latitude, and that latitude
     * shows which one won.
     */
    private static Location fix(String provider, double latitude, long time, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(131.9);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void theAppsPositionIsTheBetterOfGpsAndNetwork() {
        DeviceLocationController controller = Application.getInstance().getDeviceLocationController();
        // Before any fix arrives, there is no position at all.
        assertNull(controller.getMyLocationE6());
        LocationManager manager = (LocationManager) Application.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 43.1, 100000, 5));
        // Newer, but far less accurate.
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 43.2, 110000, 500));
        shadowOf(Looper.getMainLooper()).idle();
        // The network fix is 10 s newer but 100 times less accurate (500 m against 5 m), so it
        // loses and the position keeps the GPS latitude 43.1.
        assertEquals(new GeoPoint(43.1, 131.9), controller.getMyLocationE6());
    }
}

/*
 * Combines a GPS locator and a network locator into one mediating locator and turns its last fix
 * into a map point. The constructor builds both from the system location service, start() begins
 * updates, and getMyLocationE6 reads whatever fix is newest.
 */
package ru.vl.chat.map.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;

/**
 * The device position from GPS and the network, whichever fix is better.
 */
public class DeviceLocationController {
    /**
     * Minimum interval between updates in milliseconds (10 s), passed to both locators along with
     * the 10 m minimum distance.
     */
    private static final long MIN_TIME = 10000;
    private static final float MIN_DISTANCE = 10;

    private final DeviceMediationLocator locator;

    public DeviceLocationController(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is listed before the coarse network locator, and the mediator chooses between their
        // fixes.
        locator = new DeviceMediationLocator(new DeviceLocator[] {
                new DeviceGpsLocator(locationManager, MIN_TIME, MIN_DISTANCE),
                new DeviceCoarseLocator(locationManager, MIN_TIME, MIN_DISTANCE)});
    }

    public void start() {
        locator.startLocating();
    }

    /**
     * Null while no fix is known.
     */
    public GeoPoint getMyLocationE6() {
        Location location = locator.getLastKnownLocation();
        // The Location is converted to fixed-point degrees, so precision finer than a millionth of
        // a degree is lost.
        return location == null ? null : new GeoPoint(location);
    }
}

/*
 * Binds the Android locator to the GPS provider, passing the given update time and distance
 * thresholds.
 */
package ru.vl.chat.map.location;

import android.location.LocationManager;

public class DeviceGpsLocator extends DeviceAndroidLocator {
	public DeviceGpsLocator(LocationManager _locationManager, long _minTime, float _minDistance) {
		super(_locationManager, LocationManager.GPS_PROVIDER, _minTime, _minDistance);
	}
}

/*
 * Binds the Android locator to the network provider, passing the given update time and distance
 * thresholds.
 */
package ru.vl.chat.map.location;

import android.location.LocationManager;

public class DeviceCoarseLocator extends DeviceAndroidLocator {
	public DeviceCoarseLocator(LocationManager _locationManager, long _minTime, float _minDistance) {
		super(_locationManager, LocationManager.NETWORK_PROVIDER, _minTime, _minDistance);
	}
}

/*
 * Common contract for location sources: start and stop updates, query the latest fix, and register
 * a change listener with a minimum interval.
 */
package ru.vl.chat.map.location;

import android.location.Location;

public interface DeviceLocator {
	void startLocating();
	void stopLocating();
	
	Location getLastKnownLocation();
	
	void setLocationChangedListener(OnLocationChangedListener _locationChangedListener, long _interval);
	
	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}

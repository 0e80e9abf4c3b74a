/*
 * Picks the better cached fix from the GPS and network providers, preferring GPS unless the
 * network fix is clearly newer.
 */
package ru.vl.chat.map.osmdroid.org.osmdroid.util;

import android.location.Location;
import android.location.LocationManager;

import ru.vl.chat.map.osmdroid.org.osmdroid.util.constants.UtilConstants;

public class LocationUtils implements UtilConstants{
	private LocationUtils() {};
	public static Location getLastKnownLocation(LocationManager pLocationManager) {
		if(pLocationManager == null)
			return null;
		
		Location gpsLocation = pLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLocation = pLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		if(gpsLocation == null)
			return networkLocation;
		
		if(networkLocation == null)
			return gpsLocation;
			
		// The network fix wins only if it is more than 10 s newer: GPS at 1000 ms and network at
		// 12000 ms returns the network fix.
		if(networkLocation.getTime() > gpsLocation.getTime() + 10000L) {
			return networkLocation;
		} else {
			return gpsLocation;
		}
	}
}

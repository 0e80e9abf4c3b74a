/*
 * Wraps one Android location provider: it seeds a cached fix at construction, registers itself for
 * updates while locating, and forwards new fixes to one listener no more often than a set
 * interval. The cache is refreshed on every update, even when forwarding is skipped.
 */
package ru.vl.chat.map.location;

import java.util.List;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class DeviceAndroidLocator implements DeviceLocator, LocationListener {
	private Location lastKnownLocation;
	
	private final LocationManager locationManager;
	private final String providerName;

	private final long minTime;
	private final float minDistance;

	private boolean isLocatingEnabled=false;
	
	DeviceLocator.OnLocationChangedListener locationChangedListener;
	
	public DeviceAndroidLocator(LocationManager _locationManager, String _providerName, long _minTime, float _minDistance) {
		locationManager = _locationManager;
		providerName=_providerName;
		minTime=_minTime;
		minDistance=_minDistance;
		
		// getProviders(false) lists disabled providers too, so the seed fix is read whenever the
		// named provider exists; otherwise the cache stays null.
		List<String> providers = locationManager.getProviders(false);
        for(String provider : providers) {			
			if(providerName.equals(provider)) {
				lastKnownLocation = locationManager.getLastKnownLocation(providerName);
				break;
			}
		}

	}
	public Location getLastKnownLocation()
	{
		return lastKnownLocation;
	}

	public void startLocating()
	{
		isLocatingEnabled=true;
		List<String> providers = locationManager.getProviders(false);
        for(String provider : providers) {			
			if(providerName.equals(provider)) {
				// If the provider is not listed, no update request is made, though the locating
				// flag is already set.
				locationManager.requestLocationUpdates(providerName, minTime, minDistance, this);
				break;
			}
		}
	}
	public void stopLocating()
	{
		isLocatingEnabled=false;
		locationManager.removeUpdates(this);
	}
	long interval;
	long lastTime;
	public void setLocationChangedListener(OnLocationChangedListener _locationChangedListener, long _interval)
	{
		locationChangedListener=_locationChangedListener;
		interval = _interval;
	}
	//LocationListener interface
	@Override
	public void onLocationChanged(Location location) {
		lastKnownLocation=location;
		if(locationChangedListener!=null)
		{
			// lastTime starts at zero, so the first fix is forwarded; with a 5000 ms interval, a
			// fix 3000 ms after a forwarded one only updates the cache.
			if(System.currentTimeMillis()-lastTime>=interval)
			{
				locationChangedListener.onLocationChanged(getLastKnownLocation());
				lastTime = System.currentTimeMillis();
			}
		}
	}
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}

/*
 * Combines several locators into one: start, stop and listener setup fan out to every inner
 * locator, and a reported fix replaces the shared best fix only if it beats it. New best fixes go
 * to the outer listener at most once per interval.
 */
package ru.vl.chat.map.location;

import android.location.Location;

public class DeviceMediationLocator implements DeviceLocator, DeviceLocator.OnLocationChangedListener{
	private final DeviceLocator[] locators;
	private Location currentBestLocation;
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	public DeviceMediationLocator(DeviceLocator[] _locators) {
		locators=_locators;
	}
	
	@Override
	public void startLocating() {
		for(DeviceLocator l: locators) {
			l.startLocating();
		}
	}

	@Override
	public void stopLocating() {
		for(DeviceLocator l: locators) {
			l.stopLocating();
		}
	}

	@Override
	public Location getLastKnownLocation() {
		// Each call polls every inner locator and may replace the stored best, so this query
		// changes later comparisons.
		for(DeviceLocator l: locators) {
			Location candidateLocation = l.getLastKnownLocation();
			
			if(isBetterLocation(candidateLocation)) {
				currentBestLocation=candidateLocation;
			}
		}
		return currentBestLocation;
	}
	
	DeviceLocator.OnLocationChangedListener locationChangedListener;
	long interval;
	long lastTime;
	public void setLocationChangedListener(OnLocationChangedListener _locationChangedListener, long _interval)
	{
		locationChangedListener=_locationChangedListener;
		interval = _interval;
		for(DeviceLocator l: locators) {
			// The mediator registers itself as the listener and passes the same interval on, so
			// each inner locator throttles before this class throttles again.
			l.setLocationChangedListener(this, interval);
		}
	}

	//OnLocationChangedListener interface (set for internal locators)
	@Override
	public void onLocationChanged(Location candidateLocation) {
		// A better fix arriving inside the interval is stored but not forwarded.
		if(isBetterLocation(candidateLocation)) {
			currentBestLocation=candidateLocation;
			if(locationChangedListener!=null)
			{
				if(System.currentTimeMillis()-lastTime>=interval)
				{
					locationChangedListener.onLocationChanged(currentBestLocation);
					lastTime = System.currentTimeMillis();
				}
			}
		}
	}
	private boolean isBetterLocation(Location location) {
	    if (location == null) {
	        return false;
	    }
	 
	    if (currentBestLocation == null) {
	        return true;
	    }

	    boolean isFromSameProvider, isNewer, isMoreAccurate, isSignificantlyNewer, isSignificantlyOlder, isLessAccurate, isSignificantlyLessAccurate;
	 
	    // Time outranks accuracy here: a fix more than two minutes newer always wins, and one more
	    // than two minutes older always loses.
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    isNewer = timeDelta > 0;
	 
	    if (isSignificantlyNewer) {
	        return true;
	    } else if (isSignificantlyOlder) {
	        return false;
	    }
	 
	    // Accuracy is a radius, so a positive delta means worse. Example: a fix 30 s newer from
	    // the same provider, at 150 m against 20 m, gives delta 130 and wins; at 250 m, delta 230
	    // exceeds 200 and it loses.
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    isLessAccurate = accuracyDelta > 0;
	    isMoreAccurate = accuracyDelta < 0;
	    isSignificantlyLessAccurate = accuracyDelta > 200;
	 
	    isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
	 
	    if (isMoreAccurate) {
	        return true;
	    } else if (isNewer && !isLessAccurate) {
	        return true;
	    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	        return true;
	    }
	    return false;
	}
	private boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
}

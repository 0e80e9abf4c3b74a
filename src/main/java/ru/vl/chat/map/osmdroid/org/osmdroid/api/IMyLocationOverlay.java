/*
 * Contract for an overlay showing the device position: compass on and off with orientation,
 * location tracking on and off, a first-fix callback and the last fix.
 */
package ru.vl.chat.map.osmdroid.org.osmdroid.api;

import android.location.Location;
import android.os.Bundle;

public interface IMyLocationOverlay{
	public boolean enableCompass();
	
	public float getOrientation();
	public boolean isCompassEnabled();
	public void disableCompass();
	
	public boolean enableMyLocation();
	public boolean runOnFirstFix(Runnable pRunnable);
	public void onStatusChanged(String provider, int status, Bundle extras);
	public Location getLastFix();
	public boolean isMyLocationEnabled();
	public void disableMyLocation();
}

/*
 * Tracks the latest GPS fix time and tells callers to drop non-GPS fixes that arrive soon after
 * it.
 */
package ru.vl.chat.map.osmdroid.org.osmdroid.util;

import android.location.LocationManager;

import ru.vl.chat.map.osmdroid.org.osmdroid.util.constants.UtilConstants;

public class NetworkLocationIgnorer implements UtilConstants {
	private long mLastGps = 0;
	private long mLastNetwork = 0;

	public boolean shouldIgnore(String pProvider, long pTime) {
		boolean result = false;
		// Any provider other than GPS_PROVIDER takes the network branch.
		if (LocationManager.GPS_PROVIDER.equals(pProvider)) {
			mLastGps = pTime;
		} else {
			mLastNetwork = pTime;
			// Zero means no GPS fix yet; with GPS at 50000 ms, a fix at 55000 is ignored and one
			// at 61000 is not.
			if (mLastGps != 0 && pTime < mLastGps + 10000L) {
				result = true;
			}
		}
		return result;
	}
}

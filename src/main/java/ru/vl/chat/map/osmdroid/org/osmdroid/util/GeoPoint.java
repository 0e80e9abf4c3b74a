/*
 * Stores a geographic point as integer micro-degrees plus whole metres of altitude. Every
 * constructor ends in the private one, so the rounding rules are applied in one place. Equality,
 * hash and text use all three ints.
 */
package ru.vl.chat.map.osmdroid.org.osmdroid.util;

import android.location.Location;

import ru.vl.chat.map.osmdroid.org.osmdroid.api.IGeoPoint;

/**
 * A point in degrees times one million, with an altitude in metres.
 */
public class GeoPoint implements IGeoPoint {

	private final int mLatitudeE6;
	private final int mLongitudeE6;
	private final int mAltitude;

	public GeoPoint(final double aLatitude, final double aLongitude) {
		this(aLatitude, aLongitude, 0);
	}

	public GeoPoint(final Location aLocation) {
		this(aLocation.getLatitude(), aLocation.getLongitude(), aLocation.getAltitude());
	}

	private GeoPoint(final double aLatitude, final double aLongitude, final double aAltitude) {
		// Degrees are rounded to the nearest millionth, for example 55.7558 becomes 55755800.
		this.mLatitudeE6 = (int) Math.round(aLatitude * 1E6);
		this.mLongitudeE6 = (int) Math.round(aLongitude * 1E6);
		// The cast truncates toward zero, so 12.9 m becomes 12 and -3.7 m becomes -3.
		this.mAltitude = (int) aAltitude;
	}

	@Override
	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	@Override
	public int getLongitudeE6() {
		return mLongitudeE6;
	}

	public int getAltitude() {
		return mAltitude;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof GeoPoint)) {
			return false;
		}
		final GeoPoint rhs = (GeoPoint) obj;
		return rhs.mLatitudeE6 == mLatitudeE6 && rhs.mLongitudeE6 == mLongitudeE6
				&& rhs.mAltitude == mAltitude;
	}

	@Override
	public int hashCode() {
		// Mixes all three fields that equals compares, so equal points always hash alike.
		return 37 * (17 * mLatitudeE6 + mLongitudeE6) + mAltitude;
	}

	@Override
	public String toString() {
		return mLatitudeE6 + "," + mLongitudeE6 + "," + mAltitude;
	}
}

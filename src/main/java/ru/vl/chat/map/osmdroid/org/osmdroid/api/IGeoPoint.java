/*
 * A geographic point read as integer latitude and longitude values.
 */
package ru.vl.chat.map.osmdroid.org.osmdroid.api;

public interface IGeoPoint {
	public int getLatitudeE6();
	public int getLongitudeE6();
}

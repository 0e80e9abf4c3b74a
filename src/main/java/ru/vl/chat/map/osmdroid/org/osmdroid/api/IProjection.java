/*
 * Converts between geographic points and screen pixels, and meters to pixels at the equator.
 */
package ru.vl.chat.map.osmdroid.org.osmdroid.api;

import android.graphics.Point;

public interface IProjection {
	public Point toPixels(IGeoPoint pCoordinates, Point reuse);
	public float metersToEquatorPixels(float pMeters);
	public IGeoPoint fromPixels(int pX, int pY);
}

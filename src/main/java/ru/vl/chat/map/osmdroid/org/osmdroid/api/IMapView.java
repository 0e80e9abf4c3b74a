/*
 * Map view state: zoom levels, projection, center and visible spans, plus background colour and
 * access to its controller.
 */
package ru.vl.chat.map.osmdroid.org.osmdroid.api;

public interface IMapView {
	public int getZoomLevel();
	public int getMaxZoomLevel();
	public IProjection getProjection();
	public IGeoPoint getMapCenter();
	public int getLatitudeSpan();
	public int getLongitudeSpan();
	public void setBackgroundColor(int pColor);
	public IMapController getController();
}

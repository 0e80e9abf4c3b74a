package ru.vl.chat.map.osmdroid.org.osmdroid.api;

public interface IMapController {
	/**
	 * Set the MapView to the desired center position.
	 * @param pPoint
	 */
	public void setCenter(IGeoPoint pPoint);
	
	/**
	 * Zoom the MapView to the specified zoom level.
	 * @param zoomlevel
	 */
	public int setZoom(int zoomlevel);
	
	public boolean zoomIn();
	public boolean zoomOut();

	public boolean zoomInFixing(int xPixel, int yPixel);
	public boolean zoomOutFixing(int xPixel, int yPixel);

	/**
	 * Moves the map to the requested point.
	 * 
	 * @param pPoint
	 */
	public void animateTo(IGeoPoint pPoint);
	/**
	 * Spans use the same E6 units as IGeoPoint.
	 */
	public void zoomToSpan(int pLatSpanE6, int pLonSpanE6);
}

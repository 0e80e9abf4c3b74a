// Stands in for the Google Maps API's Marker (com.google.android.gms.maps.model), kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private final View view;
    private volatile LatLng position;
    private volatile String title;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Marker> markers, View view) {
        this.markers = markers;
        this.view = view;
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * This can be called from any thread because the redraw goes through postInvalidate, unlike
     * the Maps API's Marker, which throws IllegalStateException off the main thread.
     */
    public void setPosition(LatLng latlng) {
        position = latlng;
        view.postInvalidate();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        view.postInvalidate();
    }

    public void showInfoWindow() {
        for (Marker marker : markers) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
        view.postInvalidate();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        view.postInvalidate();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        markers.remove(this);
        view.postInvalidate();
    }
}

// Stands in for the Google Maps API's LatLngBounds (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Nothing is checked here, while Google Maps throws when southwest lies north of northeast.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        double w = southwest.longitude, e = northeast.longitude, lng = point.longitude;
        boolean inLng = w <= e ? w <= lng && lng <= e : w <= lng || lng <= e;
        return inLng && southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
    }
}

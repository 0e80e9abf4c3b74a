// Stands in for the Google Maps API's BitmapDescriptor (com.google.android.gms.maps.model); the stand-in map draws markers as plain shapes.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}

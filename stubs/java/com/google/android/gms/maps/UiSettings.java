// Stands in for the Google Maps API's UiSettings (com.google.android.gms.maps): the gestures of the stand-in map.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean scrollGestures = true;
    boolean zoomGestures = true;

    UiSettings() {
    }

    /**
     * Sets only scroll and zoom here, while Google Maps also turns tilt and rotate gestures on or
     * off.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
        zoomGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }
}

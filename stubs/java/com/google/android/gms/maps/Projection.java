// Stands in for the Google Maps API's Projection (com.google.android.gms.maps): Web Mercator around the camera target.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    final double worldSize;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, float density, int width, int height) {
        this.camera = camera;
        this.worldSize = 256 * density * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /**
     * Camera bearing and tilt are ignored, so points land where a north-up, flat map would put
     * them; the real projection takes both into account.
     */
    public Point toScreenLocation(LatLng location) {
        double dLng = location.longitude - camera.target.longitude;
        dLng -= 360 * Math.floor((dLng + 180) / 360);
        return new Point((int) Math.round(width / 2.0 + dLng / 360 * worldSize),
                (int) Math.round(height / 2.0 + (y(location.latitude) - y(camera.target.latitude)) * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        double y = y(camera.target.latitude) + (point.y - height / 2.0) / worldSize;
        return new LatLng(90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI,
                camera.target.longitude + (point.x - width / 2.0) / worldSize * 360);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}

// Stands in for the Google Maps API's GoogleMap (com.google.android.gms.maps) and its renderer: state kept, plain shapes drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final double EARTH_CIRCUMFERENCE = 40075016.686;

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    final MapSurface view;
    private final float density;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private Location myLocation;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            view.invalidate();
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        view = new MapSurface(context);
    }

    public final void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(locationListener);
        myLocation = null;
        if (enabled) {
            // Listens to the GPS and network providers directly, once a second, starting from the
            // newer of their last fixes; the real map takes its fix from Google Play services' own
            // location source.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.getAllProviders().contains(provider)) {
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) {
                        myLocation = last;
                    }
                    manager.requestLocationUpdates(provider, 1000, 0, locationListener);
                }
            }
        }
        view.invalidate();
    }

    public final Location getMyLocation() {
        return myLocation;
    }

    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public final void moveCamera(CameraUpdate update) {
        CameraPosition next = update.applyTo(camera);
        camera = new CameraPosition(next.target, Math.max(2, Math.min(getMaxZoomLevel(), next.zoom)), next.tilt, next.bearing);
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public final void animateCamera(CameraUpdate update) {
        // Jumps at once and calls the camera listener straight away; the real animateCamera moves
        // the camera over time and returns before the camera arrives.
        moveCamera(update);
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final float getMaxZoomLevel() {
        // Fixed at 21 here; the real maximum depends on the map type and the area in view.
        return 21;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final Projection getProjection() {
        return new Projection(camera, density, view.getWidth(), view.getHeight());
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, view);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    final class MapSurface extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float markerRadius = 12 * density;
        private final GestureDetector gestures;
        private final ScaleGestureDetector scale;

        MapSurface(Context context) {
            super(context);
            paint.setTextSize(14 * density);
            // Handles only tap, long press, drag and pinch; the real map also zooms on double tap
            // and can rotate and tilt.
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    tap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (mapLongClickListener != null) {
                        mapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
                    }
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    if (uiSettings.scrollGestures) {
                        LatLng target = getProjection().fromScreenLocation(new Point((int) (getWidth() / 2 + dx), (int) (getHeight() / 2 + dy)));
                        moveCamera(new CameraUpdate(null, target, camera.zoom));
                    }
                    return true;
                }
            });
            scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    if (uiSettings.zoomGestures) {
                        moveCamera(new CameraUpdate(null, camera.target, camera.zoom + (float) (Math.log(detector.getScaleFactor()) / Math.log(2))));
                    }
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scale.onTouchEvent(event);
            if (!scale.isInProgress()) {
                gestures.onTouchEvent(event);
            }
            return true;
        }

        private RectF infoWindow(Marker marker, Point at) {
            String title = marker.getTitle();
            if (!marker.isInfoWindowShown() || title == null) {
                return null;
            }
            float halfWidth = paint.measureText(title) / 2 + markerRadius;
            float bottom = at.y - 2 * markerRadius;
            return new RectF(at.x - halfWidth, bottom - paint.getTextSize() - markerRadius, at.x + halfWidth, bottom);
        }

        private void tap(float x, float y) {
            Projection projection = getProjection();
            Marker hit = null;
            for (Marker marker : new ArrayList<>(markers)) {
                Point at = projection.toScreenLocation(marker.getPosition());
                RectF window = infoWindow(marker, at);
                if (window != null && window.contains(x, y)) {
                    if (infoWindowClickListener != null) {
                        infoWindowClickListener.onInfoWindowClick(marker);
                    }
                    return;
                }
                if (Math.abs(at.x - x) <= markerRadius && Math.abs(at.y - y) <= markerRadius) {
                    hit = marker;
                }
            }
            if (hit != null) {
                // When the listener returns false, only the info window opens; the real map also
                // moves the camera to centre the marker.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
                    hit.showInfoWindow();
                }
                return;
            }
            for (Marker marker : new ArrayList<>(markers)) {
                if (marker.isInfoWindowShown()) {
                    marker.hideInfoWindow();
                }
            }
            if (mapClickListener != null) {
                mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Projection projection = getProjection();
            canvas.drawColor(0xffe8e4d8);
            for (Circle circle : circles) {
                Point at = projection.toScreenLocation(circle.getCenter());
                float radius = (float) (circle.getRadius() * projection.worldSize
                        / (EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(circle.getCenter().latitude))));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(circle.getFillColor());
                canvas.drawCircle(at.x, at.y, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(circle.getStrokeWidth());
                paint.setColor(circle.getStrokeColor());
                canvas.drawCircle(at.x, at.y, radius, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            if (myLocation != null) {
                Point at = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                paint.setColor(0xff3080ff);
                canvas.drawCircle(at.x, at.y, markerRadius / 2, paint);
            }
            for (Marker marker : markers) {
                Point at = projection.toScreenLocation(marker.getPosition());
                paint.setColor(0xffd03020);
                canvas.drawCircle(at.x, at.y, markerRadius, paint);
            }
            for (Marker marker : markers) {
                RectF window = infoWindow(marker, projection.toScreenLocation(marker.getPosition()));
                if (window != null) {
                    paint.setColor(0xffffffff);
                    canvas.drawRect(window, paint);
                    paint.setColor(0xff000000);
                    canvas.drawText(marker.getTitle(), window.left + markerRadius, window.bottom - markerRadius / 2, paint);
                }
            }
        }
    }
}

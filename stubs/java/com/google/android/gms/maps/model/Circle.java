// Stands in for the Google Maps API's Circle (com.google.android.gms.maps.model), kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import android.view.View;

public final class Circle {
    private final View view;
    /**
     * Colors and width are fixed at construction here, while Google Maps' Circle also has setters
     * for them.
     */
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private volatile LatLng center;
    private volatile double radius;

    public Circle(CircleOptions options, View view) {
        this.view = view;
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        view.postInvalidate();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        view.postInvalidate();
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}

// Stand-in for the map SDK's circle options (com.amap.api.maps.model.CircleOptions).
package com.amap.api.maps.model;

public class CircleOptions {
    LatLng center;
    int fillColor;
    double radius;
    float strokeWidth;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions fillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }
}

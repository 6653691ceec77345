// Stand-in for a circle on the map (com.amap.api.maps.model.Circle): kept in its map's list of
// circles until removed.
package com.amap.api.maps.model;

import java.util.List;

public class Circle {
    private final List<Circle> onMap;
    private LatLng center;
    public final int fillColor;
    public final double radius;

    public Circle(List<Circle> onMap, CircleOptions options) {
        this.onMap = onMap;
        this.center = options.center;
        this.fillColor = options.fillColor;
        this.radius = options.radius;
        onMap.add(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void remove() {
        onMap.remove(this);
    }
}

// Stand-in for the map SDK's camera (com.amap.api.maps.model.CameraPosition): zoom is kept within
// the map's levels 3..20 and tilt within 0..60 degrees.
package com.amap.api.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = Math.max(3, Math.min(20, zoom));
        this.tilt = Math.max(0, Math.min(60, tilt));
        this.bearing = (bearing % 360 + 360) % 360;
    }

    @Override
    public String toString() {
        return "CameraPosition{" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }
}

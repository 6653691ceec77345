// Stand-in for the map SDK's projection helper (com.autonavi.amap.mapcore.MapProjection): spherical
// Mercator world coordinates in pixels of zoom level 20 (256-pixel tiles), as the map's GL world.
package com.autonavi.amap.mapcore;

public class MapProjection {
    /** Width and height of the world at zoom 20, in pixels. */
    public static final double WORLD = 256.0 * (1 << 20);

    public static void lonlat2Geo(double lon, double lat, IPoint point) {
        double[] geo = geo(lat, lon);
        point.x = (int) Math.round(geo[0]);
        point.y = (int) Math.round(geo[1]);
    }

    /** {x, y} at zoom 20 of a latitude and longitude. */
    public static double[] geo(double lat, double lon) {
        double sin = Math.sin(Math.toRadians(lat));
        double x = (lon + 180) / 360 * WORLD;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD;
        return new double[]{x, y};
    }

    /** {latitude, longitude} of a point at zoom 20. */
    public static double[] latLng(double x, double y) {
        double lon = x / WORLD * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / WORLD))));
        return new double[]{lat, lon};
    }
}

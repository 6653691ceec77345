// Stand-in for the map SDK's coordinate converter (com.amap.api.maps.CoordinateConverter): the
// stand-in map is drawn in GPS coordinates, so a GPS coordinate converts to itself.
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

public class CoordinateConverter {
    public enum CoordType { GPS }

    private LatLng coord;

    public CoordinateConverter(Context context) {
    }

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    /**
     * This stub returns the coordinate unchanged, while the SDK converts GPS (WGS-84) coordinates
     * into its GCJ-02 ones, which are shifted within China.
     */
    public LatLng convert() {
        return coord;
    }
}

// Stand-in for the map SDK's camera changes (com.amap.api.maps.CameraUpdateFactory).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position, null, null);
    }

    public static CameraUpdate changeTilt(float tilt) {
        return new CameraUpdate(null, tilt, null);
    }

    public static CameraUpdate changeBearing(float bearing) {
        return new CameraUpdate(null, null, bearing);
    }
}

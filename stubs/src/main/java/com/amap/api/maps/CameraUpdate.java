// Stand-in for a camera change of the map SDK (com.amap.api.maps.CameraUpdate): a whole new
// position, or a new tilt or bearing applied to the current one.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class CameraUpdate {
    private final CameraPosition position;
    private final Float tilt;
    private final Float bearing;

    CameraUpdate(CameraPosition position, Float tilt, Float bearing) {
        this.position = position;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition(current.target, current.zoom, tilt != null ? tilt : current.tilt,
                bearing != null ? bearing : current.bearing);
    }
}

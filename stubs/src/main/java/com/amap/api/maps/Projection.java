// Stand-in for the map SDK's projection (com.amap.api.maps.Projection), computed from the camera
// and the view size: the camera target at the view's centre, 2^(zoom - 20) screen pixels per
// world pixel of zoom 20 (MapProjection); GL positions are world pixels from the target.
package com.amap.api.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;
import com.autonavi.amap.mapcore.MapProjection;

public class Projection {
    private final double[] center;
    private final double scale;
    private final int width;
    private final int height;

    /**
     * Only the target and zoom are read, so bearing and tilt never move a point here. The SDK's
     * projection accounts for both.
     */
    Projection(CameraPosition camera, int width, int height) {
        this.center = MapProjection.geo(camera.target.latitude, camera.target.longitude);
        this.scale = Math.pow(2, camera.zoom - 20);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng pos) {
        double[] geo = MapProjection.geo(pos.latitude, pos.longitude);
        return new Point((int) Math.round((geo[0] - center[0]) * scale + width / 2.0),
                (int) Math.round((geo[1] - center[1]) * scale + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double[] latLng = MapProjection.latLng(center[0] + (point.x - width / 2.0) / scale,
                center[1] + (point.y - height / 2.0) / scale);
        return new LatLng(latLng[0], latLng[1], false);
    }

    public PointF toOpenGLLocation(LatLng pos) {
        double[] geo = MapProjection.geo(pos.latitude, pos.longitude);
        return new PointF((float) (geo[0] - center[0]), (float) (geo[1] - center[1]));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northwest = fromScreenLocation(new Point(0, 0));
        LatLng southeast = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(new LatLngBounds(new LatLng(southeast.latitude, northwest.longitude, false),
                new LatLng(northwest.latitude, southeast.longitude, false)));
    }
}

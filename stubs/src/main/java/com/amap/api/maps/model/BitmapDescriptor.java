// Stand-in for the map SDK's image handle (com.amap.api.maps.model.BitmapDescriptor): the file it
// was made from (the stand-in renders nothing, so it loads no pixels).
package com.amap.api.maps.model;

public class BitmapDescriptor {
    public final String path;

    BitmapDescriptor(String path) {
        this.path = path;
    }
}

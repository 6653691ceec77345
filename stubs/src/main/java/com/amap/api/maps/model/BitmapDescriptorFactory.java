// Stand-in for the map SDK's image factory (com.amap.api.maps.model.BitmapDescriptorFactory).
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromPath(String path) {
        return new BitmapDescriptor(path);
    }
}

// Stand-in for the map SDK's integer point (com.autonavi.amap.mapcore.IPoint).
package com.autonavi.amap.mapcore;

public class IPoint {
    public int x;
    public int y;
}

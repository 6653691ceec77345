// Stand-in for the map SDK's set-up (com.amap.api.maps.MapsInitializer).
package com.amap.api.maps;

public class MapsInitializer {
    public static boolean worldGridMap;

    public static void loadWorldGridMap(boolean load) {
        worldGridMap = load;
    }
}

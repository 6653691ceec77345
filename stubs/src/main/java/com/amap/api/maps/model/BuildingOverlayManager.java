// Stand-in for the map SDK's building layer (com.amap.api.maps.model.BuildingOverlayManager): keeps
// the models appended to it and its settings; it draws nothing.
package com.amap.api.maps.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BuildingOverlayManager {
    public final List<BuildingOverlayOptions> overlays = new CopyOnWriteArrayList<>();
    public int totalSize;
    public int maxBuildingArea;
    public boolean enabled;

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public void setMaxBuildingArea(int maxBuildingArea) {
        this.maxBuildingArea = maxBuildingArea;
    }

    public void setBuildingOverlayEnable(boolean enabled) {
        this.enabled = enabled;
    }

    public void appendBuindingOverlay(BuildingOverlayOptions options) {
        overlays.add(options);
    }
}

// Stand-in for the map SDK's gesture and control switches (com.amap.api.maps.UiSettings): the
// stand-in's touch handling reads the scroll and zoom switches.
package com.amap.api.maps;

public class UiSettings {
    /**
     * Nothing here reads rotate or tilt, unlike the SDK, where they switch those gestures.
     */
    boolean rotate = true, tilt = true, zoom = true, scroll = true;
    public boolean zoomControls = true, compass;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotate = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tilt = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoom = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scroll = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        rotate = tilt = zoom = scroll = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }
}

// Stand-in for the map SDK's renderer into the game's GL context (com.amap.api.maps.UnityGLRenderer):
// it renders nothing; it holds the one map, the view size (the display's until setSize) and the
// lifecycle state, counts the frames asked for, and hands touches to the map's gestures.
package com.amap.api.maps;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class UnityGLRenderer {
    private static UnityGLRenderer instance;

    private Context context;
    private AMap map;
    int width = 1;
    int height = 1;
    public boolean paused;
    public int framesRendered;

    public static synchronized UnityGLRenderer getInstance() {
        if (instance == null) {
            instance = new UnityGLRenderer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        setSize(metrics.widthPixels, metrics.heightPixels);
    }

    public void initAMap() {
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    public void setSize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    public void renderAMap() {
        if (map != null && !paused) {
            framesRendered++;
        }
    }

    public void onTouch(MotionEvent event) {
        if (map != null) {
            map.onTouch(event);
        }
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void onDestroy() {
        map = null;
        context = null;
    }
}

// Stand-in for the map SDK's map (com.amap.api.maps.AMap): keeps the camera, settings, custom style
// paths and circles it is given, and computes what is read back from them (projection, matrices,
// centre). Camera animations end at once (nothing is rendered). One finger pans, two fingers zoom
// by the change of their distance, when those gestures are on.
package com.amap.api.maps;

import android.graphics.Point;
import android.view.MotionEvent;

import com.amap.api.maps.model.BuildingOverlayManager;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.autonavi.amap.mapcore.IPoint;
import com.autonavi.amap.mapcore.MapProjection;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);

        void onCameraChangeFinish(CameraPosition cameraPosition);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final UnityGLRenderer renderer;
    private final UiSettings uiSettings = new UiSettings();
    private final BuildingOverlayManager buildingOverlayManager = new BuildingOverlayManager();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10, 0, 0);
    private OnCameraChangeListener cameraChangeListener;
    public final List<Circle> circles = new ArrayList<>();
    public boolean buildingsShown = true, mapTextShown = true, customEnabled;
    public String customStylePath, customTexturePath, customSkyDayPath;
    private float lastX = -1, lastY, lastDistance;

    AMap(UnityGLRenderer renderer) {
        this.renderer = renderer;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public BuildingOverlayManager getBuildingOverlayManager() {
        return buildingOverlayManager;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    private void changeCamera(CameraPosition position, boolean finished) {
        camera = position;
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
            if (finished) {
                cameraChangeListener.onCameraChangeFinish(camera);
            }
        }
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update.applyTo(camera), true);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * durationMs is ignored and onFinish runs before this returns, while onCancel is never called.
     * In the SDK, the camera moves over that time and onFinish comes at the end, or onCancel comes
     * if the move is interrupted.
     */
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void showBuildings(boolean show) {
        buildingsShown = show;
    }

    public void showMapText(boolean show) {
        mapTextShown = show;
    }

    public void setCustomMapStylePath(String path) {
        customStylePath = path;
    }

    public void setCustomTextureResourcePath(String path) {
        customTexturePath = path;
    }

    public void setCustomSkyDayResourcePath(String path) {
        customSkyDayPath = path;
    }

    public void setMapCustomEnable(boolean enable) {
        customEnabled = enable;
    }

    public Projection getProjection() {
        return new Projection(camera, renderer.width, renderer.height);
    }

    public void getP20MapCenter(IPoint point) {
        MapProjection.lonlat2Geo(camera.target.longitude, camera.target.latitude, point);
    }

    /** Column-major: world pixels of zoom 20 around the target, scaled to the zoom, turned by the bearing, tilted. */
    public float[] getViewMatrix() {
        double s = Math.pow(2, camera.zoom - 20);
        double b = Math.toRadians(camera.bearing), t = Math.toRadians(camera.tilt);
        float cb = (float) (Math.cos(b) * s), sb = (float) (Math.sin(b) * s);
        float ct = (float) Math.cos(t), st = (float) Math.sin(t);
        return new float[]{cb, sb * ct, sb * st, 0, -sb, cb * ct, cb * st, 0, 0, -st, ct, 0, 0, 0, 0, 1};
    }

    /** Column-major orthographic projection of the view (its pixels, centre at 0). */
    public float[] getProjectionMatrix() {
        float far = 10000;
        return new float[]{2f / renderer.width, 0, 0, 0, 0, -2f / renderer.height, 0, 0, 0, 0, -1f / far, 0, 0, 0, 0, 1};
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(circles, options);
    }

    public void clear() {
        circles.clear();
    }

    /**
     * Only a one-finger pan and a two-finger pinch are handled. The SDK's map also rotates and
     * tilts with two fingers and zooms in on a double tap.
     */
    void onTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (event.getPointerCount() > 1) {
            float distance = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
            if (action == MotionEvent.ACTION_MOVE && uiSettings.zoom && lastDistance > 0 && distance > 0) {
                float zoom = camera.zoom + (float) (Math.log(distance / lastDistance) / Math.log(2));
                changeCamera(new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing), false);
            }
            lastDistance = distance;
            lastX = -1;
            return;
        }
        float x = event.getX(), y = event.getY();
        if (action == MotionEvent.ACTION_MOVE && uiSettings.scroll && lastX >= 0) {
            Projection projection = getProjection();
            Point center = projection.toScreenLocation(camera.target);
            LatLng target = projection.fromScreenLocation(
                    new Point(Math.round(center.x - (x - lastX)), Math.round(center.y - (y - lastY))));
            changeCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing), false);
        }
        lastX = x;
        lastY = y;
        lastDistance = 0;
        if (action == MotionEvent.ACTION_UP) {
            lastX = -1;
            changeCamera(camera, true);
        }
    }
}

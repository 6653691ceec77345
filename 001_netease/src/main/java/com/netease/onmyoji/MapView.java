/*
 * Shows a full-screen dialog over the game while the map is up and passes every touch on it to the
 * subclass as a pointer id plus coordinate arrays; how long those arrays are depends on the kind
 * of event. initialize builds and shows the dialog only while none is held. uninitialize dismisses
 * it and drops the reference, so the two can be called again in that order. Camera, marks,
 * circles, matrices and bounds are all left to the subclass.
 */
package com.netease.onmyoji;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * The engine's map (Client.createMapView). A map draws into the engine's GL; while it is up, a
 * full-screen MapDialog over the game takes the back key for the engine, and its view hands the
 * touches to mapTouchesBegan, mapTouchesMoved and mapTouchesEnded.
 */
public abstract class MapView {
    protected Activity m_context;
    /** Engine pixels per screen pixel. */
    protected float m_adaptScale = 1.0f;
    /** The next mark or circle id; 0 stands for none. */
    protected int m_id = 1;
    /**
     * Non-null exactly between initialize and uninitialize; holding it is what stops a second
     * initialize from stacking another dialog.
     */
    private MapDialog m_dialog = null;

    public MapView(Activity context) {
        m_context = context;
    }

    /**
     * The position, altitude and style arguments are not used at this level; a repeated call while
     * the dialog is up does nothing and still returns true.
     */
    public boolean initialize(float lat, float lng, float init_altitude, String style) {
        if (m_dialog == null) {
            View view = new View(m_context);
            // The listener sits on a plain view with no content, which the dialog shows as its
            // whole content, so its touches all come through here.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return onMapTouch(event);
                }
            });
            m_dialog = new MapDialog(m_context);
            // The dialog's window background is made transparent next, so that the map drawn by
            // the engine beneath shows through.
            m_dialog.setView(view);
            // the map is drawn in the engine's GL below
            m_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            m_dialog.show();
        }
        return true;
    }

    public void uninitialize() {
        if (m_dialog != null) {
            m_dialog.dismiss();
            // Clearing the field lets a later initialize create a fresh dialog instead of treating
            // the dismissed one as still shown.
            m_dialog = null;
        }
    }

    private boolean onMapTouch(MotionEvent event) {
        // For DOWN, POINTER_DOWN, UP and POINTER_UP the action index names the pointer that
        // changed; for a move it names no particular pointer, so that case reads every pointer
        // instead.
        int index = event.getActionIndex();
        // Single-element arrays: began and ended get only the changing pointer. For example, a
        // second finger landing at (120, 300) gives its id with x = {120} and y = {300}.
        float[] x = {event.getX(index)};
        float[] y = {event.getY(index)};
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                mapTouchesBegan(event.getPointerId(index), x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Move events carry all current pointers, so the arrays are sized to the pointer
                // count and filled by pointer index; with two fingers down, both arrays have
                // length 2.
                x = new float[event.getPointerCount()];
                y = new float[x.length];
                for (int i = 0; i < x.length; i++) {
                    x[i] = event.getX(i);
                    y[i] = event.getY(i);
                }
                // The id passed is that of the pointer at the action index, while the arrays cover
                // every pointer in index order, not by id.
                mapTouchesMoved(event.getPointerId(index), x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            // A cancel is reported as an end, so a gesture the system takes away still closes with
            // mapTouchesEnded for the pointer at the action index.
            case MotionEvent.ACTION_CANCEL:
                mapTouchesEnded(event.getPointerId(index), x, y);
                break;
            default:
                break;
        }
        // Consuming every event, unhandled kinds included, keeps Android delivering the rest of
        // the gesture after ACTION_DOWN.
        return true;
    }

    public abstract void on_pause();
    public abstract void on_resume();
    public abstract void on_destroy();
    public abstract void setTextureInfo(String tex2D, String texCube, String texSDy);
    public abstract void setBuildingInfo(String modelDir, String modeStrings, int showLevelCount, int maxBuildingArea);
    public abstract void setBuildingVisible(boolean isVisible);
    public abstract String getViewMatrix();
    public abstract String getProjectionMatrix();
    public abstract String getMapCenter();
    public abstract String getOpenGLWorldPos(float lat, float lng);
    public abstract String getOpenGLPos(float lat, float lng);
    /**
     * Receives one-element arrays for the pointer that went down, as built in onMapTouch.
     */
    public abstract void mapTouchesBegan(int pointerId, float[] x, float[] y);
    /**
     * Receives arrays with one entry per pointer currently down, indexed by pointer index.
     */
    public abstract void mapTouchesMoved(int pointerId, float[] x, float[] y);
    /**
     * Receives one-element arrays for the pointer that went up or was cancelled.
     */
    public abstract void mapTouchesEnded(int pointerId, float[] x, float[] y);
    public abstract String getName();
    public abstract boolean isMapLoaded();
    public abstract void setLocation(float lat, float lng, boolean animate, float pitch, float altitude);
    public abstract float getLatitude();
    public abstract float getLongitude();
    public abstract float convertToLatLng_lat(float x, float y);
    public abstract float convertToLatLng_lng(float x, float y);
    public abstract void setBounds(int x, int y, int w, int h);
    public abstract int getX();
    public abstract int getY();
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract int addMark(float lat, float lng, byte[] imgData, String id, float ax, float ay);
    public abstract void changeMarkImg(int mark_id, byte[] imgData);
    public abstract void removeMark(int mark_id);
    public abstract void moveMark(int mark_id, float lat, float lng);
    public abstract void removeAllMarks();
    public abstract float getLatLngBoundsNorth();
    public abstract float getLatLngBoundsEast();
    public abstract float getLatLngBoundsSouth();
    public abstract float getLatLngBoundsWest();
    public abstract void setMapStyle(String style);
    public abstract void setZoom(float zoom, float lat, float lng, boolean animate);
    public abstract float getZoom();
    public abstract int addCircle(float lat, float lng, float radius, String colorStr, float opacity,
                                  String strokeString, float strokeWidth, int strokeHeight);
    public abstract void setControlEnabled(boolean enabled);
    public abstract void setZoomEnabled(boolean enabled);
    public abstract void setScrollEnabled(boolean enabled);
    public abstract void setRotateEnabled(boolean enabled);
    public abstract void setPitchEnabled(boolean enabled);
    public abstract void setPitch(float pitch);
    public abstract void setFixedPitch(boolean isFixedPitch);
    public abstract float getPitch();
    public abstract float getAltitude();
    public abstract void setAltitude(float altitude, boolean animate);
    public abstract float getHeading();
    public abstract void setHeading(float heading, boolean animate);
    public abstract void renderMap();
}

/*
 * Adapts a shared map-view interface to the AMap SDK, whose map is drawn and fed input through the
 * UnityGLRenderer singleton instead of an Android view. initialize must run first: it creates the
 * map and sets m_amap, and almost every other method does nothing or returns 0 or "" until then
 * and again after uninitialize. Every incoming latitude and longitude is GPS data and is converted
 * with CoordinateConverter before it reaches the map. Touch callbacks are replayed as synthetic
 * MotionEvents through a finger counter. Building models are read from binary files on a
 * background thread and appended to the building overlay manager, and circles are tracked by
 * integer id in m_marks.
 */
package com.netease.onmyoji;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.UnityGLRenderer;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.BuildingOverlayManager;
import com.amap.api.maps.model.BuildingOverlayOptions;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.autonavi.amap.mapcore.IPoint;
import com.autonavi.amap.mapcore.MapProjection;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;

public class MapView_amap extends MapView {

    /**
     * Doubles as the "initialized" flag: non-null only between initialize and uninitialize, and
     * the building-loader thread stops once it turns null.
     */
    private AMap m_amap = null;


    /**
     * Circles created by addCircle, keyed by the id returned to the caller; removeMark and
     * moveMark look them up here.
     */
    private SparseArray<Circle> m_marks = new SparseArray<Circle>();

    public MapView_amap(Activity context) {
        super(context);
    }


    @Override
	public void on_pause() {
        UnityGLRenderer.getInstance().onPause();
    }

    @Override
	public void on_resume() {
        UnityGLRenderer.getInstance().onResume();
    }

    @Override
	public void on_destroy() {
        UnityGLRenderer.getInstance().onDestroy();
    }

    @Override
    public boolean initialize(float lat, float lng, float init_altitude, String style) {
        // The base class runs first, whatever happens next, so its state is set even when the
        // early return below fires.
        super.initialize(lat, lng, init_altitude, style);


        // A second initialize without uninitialize leaves the existing map untouched and reports
        // false.
        if (m_amap != null)
            return false;
        // Resets the touch state so a gesture left open by an earlier session cannot pair with new
        // touches.
        m_fingerCount = 0;
        MapsInitializer.loadWorldGridMap(true);

        // The renderer needs its context before initAMap, and getMap is only read after initAMap
        // has run.
        UnityGLRenderer.getInstance().setContext(m_context.getApplicationContext());
        UnityGLRenderer.getInstance().initAMap();


        m_amap = UnityGLRenderer.getInstance().getMap();
        UiSettings us = m_amap.getUiSettings();
        us.setRotateGesturesEnabled(true);
        us.setTiltGesturesEnabled(true);
        us.setZoomGesturesEnabled(true);
        us.setScrollGesturesEnabled(true);
        us.setZoomControlsEnabled(false);
        us.setCompassEnabled(true);

        // Input coordinates are GPS, so they are converted to the map's coordinate system before
        // being used as the camera target.
        LatLng pos = new CoordinateConverter(m_context).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(lat, lng)).convert();
        // CameraPosition takes target, zoom, tilt and bearing, so init_altitude is really the
        // starting zoom level and the camera starts flat and facing north.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(pos, init_altitude, 0, 0));
        m_amap.moveCamera(cameraUpdate);

        m_amap.showBuildings(false);
        m_amap.showMapText(true);

        buildingOverlayManager= m_amap.getBuildingOverlayManager();


        // Only the end of a camera move is handled; per-frame changes are ignored.
        m_amap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // When fixed pitch is on, any gesture that ends below 45 degrees of tilt is
                // animated back to 45, so 45 is the lowest resting tilt; steeper tilts are kept.
                if (m_fixedPitch) {
                    if (cameraPosition.tilt < 45) {
                        m_amap.animateCamera(CameraUpdateFactory.changeTilt(45));
                    }

                }

            }
        });



        return true;
    }
    @Override
    public void setTextureInfo(String tex2D, String texCube, String texSDy) {

        // Null or empty paths are skipped, so each resource can be set on its own; custom styling
        // is switched on even when all three are empty.
        if (tex2D != null && tex2D.length() > 0) {
            m_amap.setCustomMapStylePath(tex2D);
        }

        if (texCube != null && texCube.length() > 0) {
            m_amap.setCustomTextureResourcePath(texCube);
        }

        if (texSDy != null && texSDy.length() > 0) {
            m_amap.setCustomSkyDayResourcePath(texSDy);
        }
        m_amap.setMapCustomEnable(true);
    }
    BuildingOverlayManager buildingOverlayManager;
    /**
     * Spreads model indices over the display levels. Example: 6 models and 3 levels give a step of
     * 0.5, so index 4 maps to (int)(4 * 0.5) = 2; with fewer levels than models several models
     * share a level.
     */
    private int changeIndex(int srcIndex,int modelCount,int showLevelCount)
    {
        float dIndex = (float) showLevelCount /modelCount;
        return (int) (srcIndex*dIndex);
    }
    @Override
    public void setBuildingInfo(final String modelDir, final String modeStrings, final int showLevelCount, int maxBuildingArea) {

        // modeStrings is a comma-separated list with one model entry per item; an entry without an
        // "&" throws at s[1] inside the loader thread.
        final  String[] nameList= modeStrings.split(",");
        final  int modelCount=nameList.length;
        // The overlay manager is configured on the calling thread before loading starts, so sizes
        // and the enabled flag are set even if the loader stops early.
        buildingOverlayManager.setTotalSize(showLevelCount);
        buildingOverlayManager.setMaxBuildingArea(maxBuildingArea);
        buildingOverlayManager.setBuildingOverlayEnable(true);
        // File reading and parsing run off the caller's thread; the manager receives each overlay
        // as soon as its model is parsed, so buildings appear in list order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BitmapDescriptor bitmapDescriptor;
                // Caches one BitmapDescriptor per texture name, so models sharing a PNG load it
                // from disk only once.
                Dictionary<String,BitmapDescriptor> pngToBd=new Hashtable<>();

                int modelIndex=0;

                // Each entry is "objName&pngName[&minShowLevel]"
                for (String names: nameList) {
                    // Stops the load once uninitialize has cleared the map; entries not yet read
                    // are dropped.
                    if(m_amap==null)
                        break;
                    // The entry's position in the list, not its name, sets its weight through
                    // changeIndex.
                    int weight=changeIndex(modelIndex++, modelCount, showLevelCount);
                    // One-element arrays act as out-parameters for readBuildingData; if the file
                    // cannot be read they keep these empty arrays.
                    float[][] vertexList = {new float[0]};
                    float[][] textureList = {new float[0]};
                    String[] s = names.split("&");
                    String objName=s[0];
                    String pngName =s[1];
                    // Without a third field the model shows from zoom level 1.
                    int minShowLevel=1;
                    if (s.length>2)
                    {
                        minShowLevel=Integer.parseInt(s[2]);
                    }
                    readBuildingData(m_context, vertexList, textureList, modelDir+objName);
                    bitmapDescriptor=pngToBd.get(pngName);
                    if(bitmapDescriptor == null) {
                        // The texture path is modelDir + name + ".png", while the model path is
                        // modelDir + objName with no extension added.
                        bitmapDescriptor = BitmapDescriptorFactory.fromPath(modelDir+pngName+".png");
                        pngToBd.put(pngName,bitmapDescriptor);
                    }

                    BuildingOverlayOptions options = new BuildingOverlayOptions(vertexList[0], textureList[0]);
                    options.setWeight(weight);
                    options.setTexture(bitmapDescriptor);
                    options.setMinShowZoomLevel(minShowLevel);
                    // Read into a local once, so the null check and the append use the same
                    // reference even if uninitialize clears the field in between.
                    BuildingOverlayManager manager = buildingOverlayManager;
                    if(manager!=null) {
                        manager.appendBuindingOverlay(options);
                    }

                    if(m_amap==null)
                    {
                        vertexList=null;
                    }
                }
            }
        }).start();
    }

    // File layout: vertex count, vertex floats, texture count, texture floats.
    public static void readBuildingData(Context context, float[][] vertexList, float[][] textureList, String objName) {
        // Counters drive a small state machine: the first float sets the vertex count, then values
        // fill the vertex array until that count is reached, after which the next float sets the
        // texture count.
        int fileReadCounter = 0;
        int fileReadIndex = 0;
        boolean isVertexData = false;
        boolean isTextureData = false;
        // Starts at -1 so the size test cannot match before the first count is read.
        int size = -1;

        FileInputStream fileInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            fileInputStream =new FileInputStream(objName);
            // The whole file is read into memory first, and the floats are then parsed from the
            // byte array.
            byte[] allData = new byte[fileInputStream.available()];
            fileInputStream.read(allData);
            byteArrayInputStream = new ByteArrayInputStream(allData);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            while (dataInputStream.available() > 0) {
                // DataInputStream reads big-endian 4-byte floats, so the file must be written in
                // that byte order.
                float value = dataInputStream.readFloat();
                // Example: floats [3, a, b, c, 2, u, v] give vertexList[0] = {a, b, c} and
                // textureList[0] = {u, v}; each count is stored as a float and truncated to an
                // int.
                if (fileReadIndex == 0) {
                    size = (int) value;
                    vertexList[0] = new float[size];
                    isVertexData = true;
                    fileReadCounter = 0;
                } else if (fileReadCounter == size) {
                    size = (int) value;
                    textureList[0] = new float[size];
                    isVertexData = false;
                    isTextureData = true;
                    fileReadCounter = 0;
                } else if (isVertexData) {
                    vertexList[0][fileReadCounter] = value;
                    ++fileReadCounter;
                } else if (isTextureData) {
                    textureList[0][fileReadCounter] = value;
                    ++fileReadCounter;
                }
                ++fileReadIndex;
            }

        } catch (Exception e) {
            // Errors are only printed; the caller gets whatever arrays were filled before the
            // failure.
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void setBuildingVisible(boolean isVisible) {
        // Has an effect only after setBuildingInfo has enabled the overlays and before
        // uninitialize clears the manager.
        if(m_amap!=null && buildingOverlayManager != null) {
            buildingOverlayManager.setBuildingOverlayEnable(isVisible);
        }
    }

    @Override
    public String getViewMatrix() {
        // Returns "" before initialize; otherwise the matrix floats joined by commas with no
        // trailing comma, e.g. "1.0,0.0,…".
        String retStr = "";

        if (m_amap == null)
            return retStr;

        float[] matrix = m_amap.getViewMatrix();
        for (int i = 0; i < matrix.length; i++) {
            retStr += matrix[i];
            if (i != matrix.length - 1)
                retStr += ",";
        }
        return retStr;
    }

    @Override
    public String getProjectionMatrix() {
        String retStr = "";

        if (m_amap == null)
            return retStr;

        float[] matrix = m_amap.getProjectionMatrix();
        for (int i = 0; i < matrix.length; i++) {
            retStr += matrix[i];
            if (i != matrix.length - 1)
                retStr += ",";
        }
        return retStr;
    }

    /**
     * Reused by every getMapCenter call rather than allocated each time, so concurrent callers
     * would share it.
     */
    private IPoint curCenterIPoint = new IPoint();

    @Override
    public String getMapCenter() {
        if (m_amap == null)
            return "";
        // Fills the point with the camera centre in integer map units and returns it as "x,y".
        m_amap.getP20MapCenter(curCenterIPoint);
        return String.format("%d,%d", curCenterIPoint.x, curCenterIPoint.y);
    }
    private IPoint positionIpoint = new IPoint();
    @Override
    public String getOpenGLWorldPos(float lat, float lng) {
        if (m_amap == null)
            return "";

        // The coordinate is converted from GPS before projection, as everywhere else in this
        // class.
        LatLng pos = new CoordinateConverter(m_context).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(lat, lng,false)).convert();

        // A static projection into integer world coordinates, which does not depend on the current
        // camera.
        MapProjection.lonlat2Geo(pos.longitude, pos.latitude, positionIpoint);

        return String.format("%d,%d", positionIpoint.x, positionIpoint.y);
    }

    @Override
    public String getOpenGLPos(float lat, float lng) {
        if (m_amap == null)
            return "";

        LatLng pos = new CoordinateConverter(m_context).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(lat, lng,false)).convert();
        // Unlike getOpenGLWorldPos, this goes through the map's current projection, so the result
        // changes as the camera moves.
        PointF p = m_amap.getProjection().toOpenGLLocation(pos);
        return p.x + "," + p.y;
    }

    float[] mvp = new float[16];

    /**
     * These values equal MotionEvent.ACTION_DOWN, ACTION_UP and ACTION_MOVE, so they are passed to
     * MotionEvent.obtain as is.
     */
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_MOVE = 2;

    /**
     * Builds a two-pointer event (pointer ids 0 and 1) at the given positions and sends it to the
     * renderer; down and up also send a second event for pointer 1.
     */
    private void touchTwo(float x1, float y1, float x2, float y2, int action) {
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();

        MotionEvent.PointerCoords c1 = new MotionEvent.PointerCoords();
        MotionEvent.PointerCoords c2 = new MotionEvent.PointerCoords();

        c1.x = x1;
        c1.y = y1;
        c1.pressure = 1;
        c1.size = 1;

        c2.x = x2;
        c2.y = y2;
        c2.pressure = 1;
        c2.size = 1;

        MotionEvent.PointerCoords[] pcArray = new MotionEvent.PointerCoords[2];
        pcArray[0] = c1;
        pcArray[1] = c2;

        MotionEvent.PointerProperties pp1 = new MotionEvent.PointerProperties();
        MotionEvent.PointerProperties pp2 = new MotionEvent.PointerProperties();

        pp1.id = 0;
        pp1.toolType = MotionEvent.TOOL_TYPE_FINGER;
        pp2.id = 1;
        pp2.toolType = MotionEvent.TOOL_TYPE_FINGER;

        MotionEvent.PointerProperties[] ppArray = new MotionEvent.PointerProperties[2];
        ppArray[0] = pp1;
        ppArray[1] = pp2;

        MotionEvent event;
        // Both timestamps are "now", so each synthetic event looks like a fresh press to the
        // renderer.
        event = MotionEvent.obtain(downTime, eventTime, action, 2, ppArray, pcArray, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);

        if (event != null) {
            UnityGLRenderer.getInstance().onTouch(event);
        }

        // The second pointer goes down/up separately, with its index in the action
        if (action == ACTION_DOWN) {
            // The pointer index goes in the bits above 8: (1 << 8) + ACTION_POINTER_DOWN marks
            // pointer 1 as the one going down, with pointer 0 already down.
            event = MotionEvent.obtain(downTime, eventTime, (pp2.id << 8) + MotionEvent.ACTION_POINTER_DOWN, 2, ppArray, pcArray,
                    0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        }

        if (action == ACTION_UP) {
            event = MotionEvent.obtain(downTime, eventTime, (pp2.id << 8) + MotionEvent.ACTION_POINTER_UP, 2, ppArray, pcArray, 0, 0,
                    1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        }

        // A move has no second-pointer event; it was passed above.
        if (event != null && action != ACTION_MOVE) {
            // For a move, event still holds the first event that was already sent, so this check
            // stops it from being sent twice.
            UnityGLRenderer.getInstance().onTouch(event);
        }

    }

    private void touchOne(float x1, float y1, int action) {
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();


        // A single-pointer event at one position with no meta state, sent straight to the
        // renderer.
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x1, y1, 0);

        if (event != null) {
            UnityGLRenderer.getInstance().onTouch(event);
        }
    }

    void logPos(int pointerId, float[] x, float[] y) {
        String str = String.format("%d", pointerId);
        for (int i = 0; i < x.length; i++) {
            str += "<";
            str += String.format("%02f,", x[i]);
            str += String.format("%02f", y[i]);
            str += "> ";
        }
        Log.e("neoxxxxxxxxx", str);
    }

    /**
     * How many fingers are currently down according to the began/ended callbacks; it rises on each
     * began, falls on each ended and is clamped at 0.
     */
    private int m_fingerCount = 0;
    /**
     * Wall-clock time of the last move that was forwarded, used to throttle moves.
     */
    private long m_prevMoveMillis = 0;
    /**
     * Where the first finger went down; it becomes pointer 0 when a second finger arrives.
     */
    private float[] m_startPos = new float[2];
    private float[] m_endPos = new float[2];
    /**
     * Set when one of two fingers lifts, so the two-pointer release is sent only when the last
     * finger lifts, using m_endPos for the finger that left first.
     */
    private boolean m_twoFingerEnded = false;

    @Override
    public void mapTouchesBegan(int pointerId, float[] x, float[] y) {

        if (m_amap == null)
            return;
        // A single-finger press starts a one-pointer gesture only when no finger is already down.
        if (x.length == 1) {
            if (m_fingerCount == 0)
                touchOne(x[0], y[0], ACTION_DOWN);
        }

        if (m_fingerCount == 0) {
            m_startPos[0] = x[0];
            m_startPos[1] = y[0];
        } else if (m_fingerCount == 1) {
            // A second finger turns the gesture into a two-pointer one, with the first finger at
            // its recorded start point; a third or later finger is only counted.
            touchTwo(m_startPos[0], m_startPos[1], x[0], y[0], ACTION_DOWN);
        }

        m_fingerCount++;
    }

    @Override
    public void mapTouchesMoved(int pointerId, float[] x, float[] y) {
        if (m_amap == null)
            return;
        // Throttles moves: one is forwarded only when more than 5 ms have passed since the last
        // one that was sent.
        Calendar cld = Calendar.getInstance();
        long millis = cld.getTimeInMillis();

        if (millis - m_prevMoveMillis > 5) {
            if (x.length == 1) {
                // Single-finger moves are forwarded only while exactly one finger is counted, so a
                // one-point report during a two-finger gesture is dropped.
                if (m_fingerCount == 1) {
                    touchOne(x[0], y[0], ACTION_MOVE);
                    m_prevMoveMillis = millis;
                }
            } else if (x.length == 2) {
                // Two-point moves use the reported positions of both fingers, whatever the counter
                // holds.
                touchTwo(x[0], y[0], x[1], y[1], ACTION_MOVE);
                m_prevMoveMillis = millis;
            }
        }
    }

    @Override
    public void mapTouchesEnded(int pointerId, float[] x, float[] y) {
        if (m_amap == null)
            return;

        // The first lift of a two-finger gesture sends nothing; its position is kept for the
        // paired release.
        if (m_fingerCount == 2) {
            m_endPos[0] = x[0];
            m_endPos[1] = y[0];
            m_twoFingerEnded = true;
        } else if (m_fingerCount == 1) {
            if (m_twoFingerEnded) {
                m_twoFingerEnded = false;
                // Example: fingers lift at A and then at B, and the renderer gets one two-pointer
                // up at (A, B) when B lifts.
                touchTwo(m_endPos[0], m_endPos[1], x[0], y[0], ACTION_UP);
            }
        }

        // A one-point release with one finger counted also sends a single-pointer up, so the
        // one-finger gesture is closed as well.
        if (x.length == 1) {
            if (m_fingerCount == 1)
                touchOne(x[0], y[0], ACTION_UP);
        }

        m_fingerCount--;

        // Keeps the counter from going negative when ended arrives more often than began.
        if (m_fingerCount < 0)
            m_fingerCount = 0;
    }

    @Override
    public void uninitialize() {
        // The references are cleared before the renderer is destroyed, so the loader thread and
        // every guarded method see the map as gone.
        buildingOverlayManager = null;
        m_amap = null;
        UnityGLRenderer.getInstance().onDestroy();
        m_fingerCount = 0;
        m_marks.clear();
        super.uninitialize();
    }

    @Override
    public String getName() {
        return "amap";
    }

    @Override
    public boolean isMapLoaded() {
        // "Loaded" here means initialized: it is true from initialize until uninitialize.
        return m_amap == null ? false : true;
    }

    @Override
    public void setLocation(float lat, float lng, boolean animate, float pitch, float altitude) {
        if (m_amap == null)
            return;

        LatLng pos = new CoordinateConverter(m_context).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(lat, lng)).convert();
        // altitude is used as the zoom level and pitch as the tilt; bearing is reset to 0 on every
        // call.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(pos, altitude, pitch, 0));

        if (animate) {
            // The animation lasts 300 ms, and its finish and cancel callbacks do nothing.
            m_amap.animateCamera(cameraUpdate, 300, new AMap.CancelableCallback() {

                @Override
                public void onFinish() {
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            m_amap.moveCamera(cameraUpdate);
        }
    }

    @Override
    public float getLatitude() {
        // Returns 0 before initialize, which is also a valid coordinate, so callers cannot use it
        // to tell "no map" apart.
        if (m_amap == null)
            return 0;
        // Returns the camera target as the map reports it, in the map's own coordinate system
        // rather than the GPS input.
        return (float) m_amap.getCameraPosition().target.latitude;
    }

    @Override
    public float getLongitude() {
        if (m_amap == null)
            return 0;
        return (float) m_amap.getCameraPosition().target.longitude;
    }

    public String convertCoordinate(float lat, float lng) {

        if (m_amap != null) {
            LatLng pos = new CoordinateConverter(m_context).from(CoordinateConverter.CoordType.GPS)
                    .coord(new LatLng(lat, lng,false)).convert();
            // The screen pixel is divided by m_adaptScale, the inverse of the scaling in
            // setBounds, so the result is in the caller's units.
            Point p = m_amap.getProjection().toScreenLocation(pos);
            float x = p.x / m_adaptScale;
            float y = p.y / m_adaptScale;

            return x + "," + y;
        }

        // Returns "0,0" before initialize.
        return "0,0";
    }

    @Override
    public float convertToLatLng_lat(float x, float y) {
        if (m_amap != null) {
            // x and y are truncated to whole pixels and passed to the projection without any
            // m_adaptScale scaling.
            LatLng p = m_amap.getProjection().fromScreenLocation(new Point((int) x, (int) y));
            return (float) p.latitude;
        }
        return 0;
    }

    @Override
    public float convertToLatLng_lng(float x, float y) {
        if (m_amap != null) {
            LatLng p = m_amap.getProjection().fromScreenLocation(new Point((int) x, (int) y));
            return (float) p.longitude;
        }

        return 0;
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {

        // Only width and height are used, each scaled by m_adaptScale. Example: a scale of 2 turns
        // 540x960 into a 1080x1920 render surface.
        UnityGLRenderer.getInstance().setSize((int) (w * m_adaptScale), (int) (h * m_adaptScale));
    }

    @Override
    public int getX() {
        return 0;
    }

    @Override
    public int getY() {
        return 0;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int addMark(float lat, float lng, byte[] imgData, String id, float ax, float ay) {

        return 0;
    }

    @Override
    public void changeMarkImg(int mark_id, byte[] imgData) {
    }

    @Override
    public void removeMark(int mark_id) {
        // Unknown or already removed ids are ignored.
        Circle v = m_marks.get(mark_id);
        if (v != null) {
            v.remove();
            m_marks.remove(mark_id);
        }
    }

    @Override
    public void moveMark(int mark_id, float lat, float lng) {
        if (m_amap == null)
            return;
        Circle v = m_marks.get(mark_id);
        if (v != null) {
            if (v instanceof Circle) {
                // The new centre is converted from GPS like every other input position.
                LatLng pos = new CoordinateConverter(m_context).from(CoordinateConverter.CoordType.GPS)
                        .coord(new LatLng(lat, lng)).convert();
                v.setCenter(pos);
            }
        }
    }

    @Override
    public void removeAllMarks() {
        // m_marks is emptied and AMap.clear is called on the map.
        m_marks.clear();
        if (m_amap != null)
            m_amap.clear();
    }

    @Override
    public float getLatLngBoundsNorth() {
        if (m_amap != null) {
            // Reads the current visible region, so each of these four getters reflects the camera
            // at the time of the call.
            return (float) m_amap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude;
        } else
            return 0;
    }

    @Override
    public float getLatLngBoundsEast() {
        if (m_amap != null) {
            return (float) m_amap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude;
        } else
            return 0;
    }

    @Override
    public float getLatLngBoundsSouth() {
        if (m_amap != null) {
            return (float) m_amap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude;
        } else
            return 0;
    }

    @Override
    public float getLatLngBoundsWest() {
        if (m_amap != null) {
            return (float) m_amap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude;
        } else
            return 0;
    }

    @Override
    public void setMapStyle(String style) {
    }

    @Override
    public void setZoom(float zoom, float lat, float lng, boolean animate) {
        if (m_amap != null) {
            // The current tilt is kept, but bearing is reset to 0 and the target moves to the
            // given GPS point.
            float tilt = m_amap.getCameraPosition().tilt;
            LatLng pos = new CoordinateConverter(m_context).from(CoordinateConverter.CoordType.GPS)
                    .coord(new LatLng(lat, lng)).convert();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(pos, zoom, tilt, 0));
            if (animate) {
                m_amap.animateCamera(cameraUpdate, 300, new AMap.CancelableCallback() {

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else {
                m_amap.moveCamera(cameraUpdate);
            }
        }
    }

    @Override
    public float getZoom() {
        if (m_amap == null)
            return 0;
        return m_amap.getCameraPosition().zoom;
    }

    @Override
    public int addCircle(float lat, float lng, float radius, String colorStr, float opacity,
                         String strokeString, float strokeWidth, int strokeHeight) {

        if (m_amap == null) return 0;

        // colorStr is "r,g,b" with components in 0..1; build an ARGB hex string
        String[] clr = colorStr.split(",");
        // colorStr must hold at least three comma-separated components, each in 0..1, so every one
        // becomes two hex digits; with fewer than three no circle is added and 0 is returned.
        if (clr.length < 3)
            return 0;

        String hexStr = "";

        // Example: opacity 0.5 and "1,0.5,0" give 127, 255, 127, 0, so hexStr is "7fff7f00".
        int alpha = (int) (opacity * 255);
        String hexA = String.format("%02x", alpha);
        hexStr += hexA;
        for (int i = 0; i < 3; i++) {
            String n = clr[i];
            float component = Float.parseFloat(n);
            int hex = (int) (component * 255);
            String hexComponent = String.format("%02x", hex);
            hexStr += hexComponent;
        }
        // Parsed as a long because "ff…" strings exceed int's range; the cast then keeps the low
        // 32 bits, which is the ARGB colour.
        int colorInt = (int) Long.parseLong(hexStr, 16);

        LatLng pos = new CoordinateConverter(m_context).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(lat, lng)).convert();
        // The radius is truncated to a whole number and the stroke width is 0 whatever strokeWidth
        // says.
        CircleOptions ops = new CircleOptions().center(pos).fillColor(colorInt).radius((int) radius).strokeWidth(0);
        // Ids come from the shared counter m_id and are not reused after removal.
        int id = m_id++;
        Circle circle = m_amap.addCircle(ops);
        m_marks.put(id, circle);

        return id;
    }

    @Override
    public void setControlEnabled(boolean enabled) {
        // Turns every gesture type on or off at once; the per-gesture setters below change one
        // type each.
        if (m_amap != null)
            m_amap.getUiSettings().setAllGesturesEnabled(enabled);
    }

    @Override
    public void setZoomEnabled(boolean enabled) {
        if (m_amap != null)
            m_amap.getUiSettings().setZoomGesturesEnabled(enabled);

    }

    @Override
    public void setScrollEnabled(boolean enabled) {
        if (m_amap != null)
            m_amap.getUiSettings().setScrollGesturesEnabled(enabled);

    }

    @Override
    public void setRotateEnabled(boolean enabled) {
        if (m_amap != null)
            m_amap.getUiSettings().setRotateGesturesEnabled(enabled);
    }

    @Override
    public void setPitchEnabled(boolean enabled) {
        if (m_amap != null)
            m_amap.getUiSettings().setTiltGesturesEnabled(enabled);

    }

    @Override
    public void setPitch(float pitch) {
        if (m_amap != null) {
            CameraPosition position = m_amap.getCameraPosition();
            // Keeps target and zoom, applies the new tilt and resets bearing to 0.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(position.target, position.zoom, pitch, 0));
            m_amap.moveCamera(cameraUpdate);
        }
    }

    private boolean m_fixedPitch = false;

    @Override
    public void setFixedPitch(boolean isFixedPitch) {
        // The flag changes only while a map exists; before initialize the call has no effect, and
        // the flag is read by the camera listener set up in initialize.
        if (m_amap != null) {
            m_fixedPitch = isFixedPitch;
        }
    }

    @Override
    public float getPitch() {
        if (m_amap != null)
            return m_amap.getCameraPosition().tilt;
        return 0;
    }


    @Override
    public float getAltitude() {
        // Altitude here is the camera zoom level, matching setAltitude and the init_altitude used
        // in initialize.
        if (m_amap != null)
            return m_amap.getCameraPosition().zoom;
        return 0;
    }

    @Override
    public void setAltitude(float altitude, boolean animate) {
        if (m_amap != null) {
            CameraPosition position = m_amap.getCameraPosition();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(position.target, altitude, position.tilt, 0));
            if (animate) {
                m_amap.animateCamera(cameraUpdate, 300, new AMap.CancelableCallback() {

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else {
                m_amap.moveCamera(cameraUpdate);
            }
        }
    }

    @Override
    public float getHeading() {
        if (m_amap != null) {
            return m_amap.getCameraPosition().bearing;
        }
        return 0;
    }

    @Override
    public void setHeading(float heading, boolean animate) {
        if (m_amap != null) {
            if (animate) {
                // changeBearing alters only the heading, so target, zoom and tilt stay as they
                // are.
                m_amap.animateCamera(CameraUpdateFactory.changeBearing(heading));
            } else {
                m_amap.moveCamera(CameraUpdateFactory.changeBearing(heading));
            }

        }
    }

    @Override
    public void renderMap() {
        // Each call draws one frame of the map through the renderer singleton.
        UnityGLRenderer.getInstance().renderAMap();

    }
}

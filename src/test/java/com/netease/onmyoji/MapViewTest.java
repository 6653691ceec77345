/*
 * Exercises the MapView that Client creates: initialisation; position, zoom, pitch and heading;
 * circle marks on the underlying map object; a one-finger drag on the map's surface; and the back
 * key handing control back to the engine through NativeInterface. The map is shown in a dialog,
 * and the first child of the dialog's content view is the surface that takes touches.
 */
package com.netease.onmyoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.UnityGLRenderer;
import com.netease.neox.NativeInterface;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    /**
     * Builds a single-pointer event at (x, y) with down time and event time both now, and
     * dispatches it at once, so the view handles it synchronously.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void mapMovesZoomsKeepsCirclesPansAndHandsBackToTheEngine() throws InterruptedException {
        NativeInterface.calls.clear();
        Client client = Start.client();
        MapView map = client.createMapView();
        // Starts centred at 31.23, 121.47 at zoom 15; true means it initialised.
        assertTrue(map.initialize(31.23f, 121.47f, 15, ""));
        assertEquals("amap", map.getName());

        map.setLocation(35.0f, 139.0f, false, 30, 16);
        assertEquals(35.0f, map.getLatitude(), 1e-4);
        assertEquals(139.0f, map.getLongitude(), 1e-4);
        assertEquals(30, map.getPitch(), 0);
        // Changing the zoom keeps the pitch of 30 set earlier.
        map.setZoom(12, 35.0f, 139.0f, true);
        assertEquals(12, map.getZoom(), 0);
        assertEquals(30, map.getPitch(), 0);
        map.setHeading(90, false);
        assertEquals(90, map.getHeading(), 0);

        AMap amap = UnityGLRenderer.getInstance().getMap();
        int circle = map.addCircle(35.0f, 139.0f, 50, "1,0,0", 0.5f, "", 0, 0);
        assertEquals(1, amap.circles.size());
        // Colour 1,0,0 with alpha 0.5 becomes ARGB 0x7fff0000: 0.5 x 255 = 127.5, kept as 127 =
        // 0x7f, and red 1 maps to 0xff.
        assertEquals(0x7fff0000, amap.circles.get(0).fillColor);
        map.removeMark(circle);
        assertEquals(0, amap.circles.size());

        // a finger drags the map 64 screen pixels to the right: the map shows what lay west
        View surface = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        touch(surface, MotionEvent.ACTION_DOWN, 100, 100);
        touch(surface, MotionEvent.ACTION_MOVE, 164, 100);
        touch(surface, MotionEvent.ACTION_UP, 164, 100);
        // At zoom 12 the world is 256 << 12 = 1048576 pixels wide, so 64 pixels is 64 x 360 /
        // 1048576, about 0.022 degrees. Dragging right moves the centre west by that much, while
        // latitude stays put.
        assertEquals(139.0f - 64 * 360.0 / (256 << 12), map.getLongitude(), 1e-4);
        assertEquals(35.0f, map.getLatitude(), 1e-4);

        // Back down and up on the dialog, once the main looper runs, end in exactly one
        // NativeOnBackClk call and nothing else.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("NativeOnBackClk()"), NativeInterface.calls);
        // After uninitialize the zoom reads 0.
        map.uninitialize();
        assertEquals(0, map.getZoom(), 0);
    }
}

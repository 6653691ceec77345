/*
 * Launches Client with a VIEW intent carrying a deep link, then calls the G37Misc that Client
 * holds. It covers nickname and word review with numeric verdicts; time zone, language, version,
 * launch URI, subscriber ID and camera queries; and the GM bridge calls. The bridge's effects are
 * read back from static fields on UnisdkNtGmBridge, so it is destroyed after each test to keep
 * that state from leaking into the next.
 */
package com.netease.onmyoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.netease.unisdk.gmbridge.UnisdkNtGmBridge;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** G2 word review, G3 device facts, G4 GM bridge: through the G37Misc that Client holds for the engine. */
@RunWith(RobolectricTestRunner.class)
public class G37MiscTest {
    private Client client;
    private G37Misc misc;

    @Before
    public void start() {
        // The data URI of this launch intent is what getLaunchURI must later return.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?page=event"));
        client = Robolectric.buildActivity(Client.class, launch).setup().get();
        misc = client.m_g37Misc;
    }

    @After
    public void closeBridge() {
        UnisdkNtGmBridge.ntDestroy();
    }

    // G2: the rules file can't be read (no key), so the default rules decide
    @Test
    public void reviewAnswersPassShieldInterceptAndEmpty() {
        // Verdicts seen below: 200 pass, 201 intercept, 202 shield, 100 for empty input.
        misc.initEnvSDK("g37", "secret");
        assertEquals(200, misc.checkNickName("Sakura"));
        assertEquals(202, misc.checkNickName("GM_Sakura"));
        assertEquals(200, misc.checkNickName("Gemma"));
        assertEquals(100, misc.checkNickName(""));

        assertEquals(200, misc.checkWords("see you at the shrine", "1", "world"));
        // A web address and a long run of digits are both intercepted (201), not shielded.
        assertEquals(201, misc.checkWords("cheap jade at www.example.com", "1", "world"));
        assertEquals(201, misc.checkWords("call 13800138000", "1", "world"));
        assertEquals(202, misc.checkWords("you Idiot", "1", "world"));
        // shield is checked before intercept
        assertEquals(202, misc.checkWords("idiot, see www.example.com", "1", "world"));
        assertEquals(100, misc.checkWords("", "1", "world"));
    }

    // G3
    @Test
    public void deviceAndAppFacts() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        // Zone and locale are JVM-wide, so they are changed only for the two reads and restored in
        // finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Locale.setDefault(Locale.JAPAN);
        try {
            assertEquals("Asia/Tokyo", misc.getTimeZoneName());
            assertEquals("ja", misc.getSysLanguage());
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
        assertEquals("1", misc.getVersionCode());
        assertEquals("1.0", misc.getVersionName());
        assertEquals("game://open?page=event", misc.getLaunchURI());

        TelephonyManager phone = (TelephonyManager) client.getSystemService(Context.TELEPHONY_SERVICE);
        // getIMSI returns the subscriber ID only while the read-phone-state permission is granted,
        // and the literal no_permission once it is not.
        shadowOf(phone).setSubscriberId("440101234567890");
        shadowOf(phone).setReadPhoneStatePermission(true);
        assertEquals("440101234567890", misc.getIMSI());
        shadowOf(phone).setReadPhoneStatePermission(false);
        assertEquals("no_permission", misc.getIMSI());
    }

    // G3: preview sizes as width, height pairs; front camera
    @Test
    public void cameraSizesAndFrontCamera() {
        // Robolectric starts with no cameras registered, so there is no front camera. Adding a
        // back-facing one at index 0 doesn't change that; adding a front-facing one at index 1
        // does.
        assertFalse(misc.isSupportFrontCamera());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        assertFalse(misc.isSupportFrontCamera());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        assertTrue(misc.isSupportFrontCamera());

        // Sizes come flattened as width, height, width, height and so on, so the length is even.
        // The first pair must equal camera 0's first supported preview size.
        int[] sizes = misc.getSupportCameraSize();
        assertTrue(sizes.length > 0 && sizes.length % 2 == 0);
        Camera camera = Camera.open(0);
        Camera.Size first = camera.getParameters().getSupportedPreviewSizes().get(0);
        camera.release();
        assertEquals(first.width, sizes[0]);
        assertEquals(first.height, sizes[1]);
    }

    // G4: the token the game gets reaches the bridge's page through the receiver
    @Test
    public void gmBridgePageCarriesTheReceivedToken() {
        // A token sent before initGMBridge never reaches the page; only the one received after
        // init, tok-1, does.
        misc.onGMBridgeGetToken("early");
        misc.initGMBridge("uid42");
        misc.GMBridgeShowFloatButton(true);
        misc.onGMBridgeRecieveMSG("{\"unread\":1}");
        misc.onGMBridgeGetToken("tok-1");
        misc.GMBridgeOpenPage();
        // The page arguments are uid, token and refer joined as a query string, with refer empty
        // when no refer is given.
        assertEquals("uid=uid42&token=tok-1&refer=", UnisdkNtGmBridge.openPage);
        misc.GMBridgeOpenPageByRefer("settings");
        assertEquals("uid=uid42&token=tok-1&refer=settings", UnisdkNtGmBridge.openPage);
        assertTrue(UnisdkNtGmBridge.showFloatWindowWhenInit);
        assertEquals("{\"unread\":1}", UnisdkNtGmBridge.messages.get(0));
        // Destroy sets openPage back to null.
        misc.GMBridgeDestroy();
        assertNull(UnisdkNtGmBridge.openPage);
    }
}

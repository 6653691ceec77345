/*
 * Exercises the engine plug-ins that Client creates, namely PluginAR, PluginARToolkit's
 * CameraWrapper and CCPlayer, up to their calls into native methods. Those calls throw
 * UnsatisfiedLinkError or LinkageError in this JVM, and the tests assert those errors as proof
 * that the call was reached. Each test builds a fresh Client with setup() and keeps its controller
 * so that pause and resume can be driven. The camera is Robolectric's ShadowCamera, and the test
 * registers the camera info and the supported parameter values itself.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.netease.onmyoji.Client;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The engine's plug-ins as Client creates them, up to the engine's and AR library's natives. */
@RunWith(RobolectricTestRunner.class)
public class EnginePluginsTest {
    private ActivityController<Client> controller;
    private Client client;

    @Before
    public void startClient() {
        // Controller kept so cameraWrapperAppliesSizeAndFpsAndHandsFramesOnWhileResumed can pause
        // and resume the Client.
        controller = Robolectric.buildActivity(Client.class).setup();
        client = controller.get();
    }

    @Test
    public void clientCreatesThePluginsTheEngineAsksForByName() {
        assertTrue(client.getPlugin("ar") instanceof PluginAR);
        assertTrue(client.getPlugin("artoolkit") instanceof PluginARToolkit);
        // A name the Client has no plug-in for returns null.
        assertNull(client.getPlugin("map"));
    }

    @Test
    public void arPluginAsksForTheCameraThenChecksSupportInTheArLibrary() {
        PluginAR ar = (PluginAR) client.getPlugin("ar");
        // Returns false while the camera permission is missing, and requests it.
        assertFalse(ar.CheckAndRequestPermission());
        ShadowActivity.PermissionsRequest request = shadowOf(client).getLastRequestedPermission();
        assertEquals(PluginAR.REQUEST_PERMISSION_CODE, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // the user denies: the plug-in's result, PermissionManager shows nothing
        client.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        // Idled so that any dialog posted in response would exist before the check below.
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(client.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once granted, the check returns true.
        assertTrue(ar.CheckAndRequestPermission());
        // the AR library (libAREngine.so, loaded with its Java half) answers the support check
        // and makes the sessions: it isn't here
        assertThrows(LinkageError.class, ar::IsSupportAR);
        assertThrows(LinkageError.class, ar::CreateARSession);
    }

    @Test
    public void cameraWrapperAppliesSizeAndFpsAndHandsFramesOnWhileResumed() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Camera 0, facing back, with orientation 90, which is read back later as
        // PROPERTY_ORIENTATION.
        ShadowCamera.addCameraInfo(0, info);
        CameraWrapper wrapper = ((PluginARToolkit) client.getPlugin("artoolkit")).connect(42L, 0);
        assertNotNull(wrapper);
        // The camera is read by reflection from the private field, since the tests need it to
        // change parameters and inspect the preview.
        Camera camera = ReflectionHelpers.getField(wrapper, "m_camera");
        Camera.Parameters params = camera.getParameters();
        // These supported values are set before start(), so the torch, daylight and 50hz choices
        // below are all available.
        params.set("focal-length", "4.7");
        shadowOf(params).setSupportedFlashModes("off", "torch");
        params.set("whitebalance-values", "auto,daylight");
        params.set("antibanding-values", "50hz,auto");

        wrapper.setProperty(CameraWrapper.PROPERTY_FRAMEWIDTH, 320);
        wrapper.setProperty(CameraWrapper.PROPERTY_FRAMEHEIGHT, 240);
        wrapper.setProperty(CameraWrapper.PROPERTY_FPS, 15);
        wrapper.setProperty(CameraWrapper.PROPERTY_FLASH_MODE, CameraWrapper.FLASH_MODE_TORCH);
        wrapper.setProperty(CameraWrapper.PROPERTY_WHITE_BALANCE, CameraWrapper.WHITE_BALANCE_DAYLIGHT);
        wrapper.setProperty(CameraWrapper.PROPERTY_ANTIBANDING, CameraWrapper.ANTIBANDING_50HZ);
        // start() applies every property set before it.
        assertTrue(wrapper.start());
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertEquals("daylight", camera.getParameters().getWhiteBalance());
        assertEquals("50hz", camera.getParameters().getAntibanding());

        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(320, size.width);
        assertEquals(240, size.height);
        int[] fps = new int[2];
        camera.getParameters().getPreviewFpsRange(fps);
        // The Camera API gives fps ranges times 1000, so 15 fps reads as 15000.
        assertEquals(15000, fps[1]);
        // getProperty gives back the plain 15.
        assertEquals(15, wrapper.getProperty(CameraWrapper.PROPERTY_FPS));
        assertEquals(90, wrapper.getProperty(CameraWrapper.PROPERTY_ORIENTATION));

        // 320 * 240 * 3 / 2 = 115200 bytes, the size of one 320x240 NV21 preview frame.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        // the engine's nativeOnPreviewFrame takes the frame: the engine isn't here
        assertThrows(UnsatisfiedLinkError.class, () -> shadowOf(camera).invokePreviewCallback(frame));

        controller.pause();
        // Pausing the activity stops the preview, and resuming starts it again.
        assertFalse(shadowOf(camera).isPreviewing());
        controller.resume();
        assertTrue(shadowOf(camera).isPreviewing());
        // After resume, frames again reach the native hand-off.
        assertThrows(UnsatisfiedLinkError.class, () -> shadowOf(camera).invokePreviewCallback(frame));

        wrapper.disconnect();
        // disconnect releases the camera.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void ccPlayerPlaysAVideoThroughThePlayerUpToTheEngine() throws Exception {
        // the engine makes its players with the game's Activity
        CCPlayer player = new CCPlayer(client);
        player.setHandle(7L);
        File clip = new File(client.getFilesDir(), "clip.mp4");
        // A one-byte file is enough for playVOD to accept the path.
        Files.write(clip.toPath(), new byte[]{1});
        player.playVOD(clip.getPath());
        // The flip matrix is filled as soon as playVOD returns.
        assertFalse(player.getTransformMatrixFlipV().isEmpty());
        // the player's first frame asks for the texture and the engine's nativeOnVideoReady is
        // told: the engine isn't here
        assertTrue(assertThrows(UnsatisfiedLinkError.class, ShadowLooper::idleMainLooper).getMessage().contains("nativeOnVideoReady"));

        // a clip that isn't there: the player's error reaches the engine's nativeOnError
        CCPlayer missing = new CCPlayer(client);
        missing.setHandle(8L);
        missing.playVOD(new File(client.getFilesDir(), "missing.mp4").getPath());
        // For the missing file the looper run ends in the native error callback rather than the
        // ready callback.
        assertTrue(assertThrows(UnsatisfiedLinkError.class, ShadowLooper::idleMainLooper).getMessage().contains("nativeOnError"));
    }
}

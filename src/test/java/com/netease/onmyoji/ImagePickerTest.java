/*
 * Drives the image picker that Client offers the engine. pickImage shows a dialog whose buttons
 * choose camera (positive), gallery (negative) or cancel (neutral), and each path ends in one
 * NativeOnPickResult call recorded in NativeInterface.calls. The gallery path goes through the
 * content picker and the crop screen; its result carries paths to a small and a big PNG at the
 * sizes passed to pickImage. Result codes seen: 0 picked, 1 failed, 2 cancelled.
 */
package com.netease.onmyoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.netease.neox.NativeInterface;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    private Client client;

    @Before
    public void start() throws InterruptedException {
        // calls is static and shared across tests, so it is cleared first so that index 0 means
        // this test's first report.
        NativeInterface.calls.clear();
        client = Start.client();
    }

    /** Shows the picker's dialog as the engine asks for it and taps one of its buttons. */
    private void pickAndTap(int button) {
        // The arguments give the small size 64x48 and the big size 320x240, as the decoded bitmaps
        // confirm at the end.
        client.pickImage(64, 48, 320, 240);
        // Runs pending main-looper work so the dialog shown for the request exists before it is
        // fetched.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(client.getString(R.string.neox_pick_image), title.getText().toString());
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idles the main looper for 200 ms of simulated time so the work the click triggers can
        // run.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void galleryImageCroppedSquareIsSavedAtBothSizes() throws Exception {
        // A 400x300 PNG written to the cache dir is returned as the data URI of the gallery's
        // result.
        File photo = new File(client.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickAndTap(DialogInterface.BUTTON_NEGATIVE);
        Intent gallery = shadowOf(client).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(client).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // After the gallery result, Client starts the crop activity for a result; that same intent
        // builds the real CropImageActivity.
        Intent crop = shadowOf(client).getNextStartedActivityForResult().intent;
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        Dialog cropWait = ShadowDialog.getLatestDialog(); // shown until the crop frame is set
        Screens.await(() -> !cropWait.isShowing());
        cropScreen.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        Screens.await(cropScreen::isFinishing);
        // The crop screen's own result code and intent are handed back to Client as the crop's
        // result.
        shadowOf(client).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());

        // The last engine call must report code 0 with a _small.png path, then a _big.png path;
        // the small one must sit under files/res/picked_img/.
        Matcher result = Pattern.compile("NativeOnPickResult\\(0, (.*_small\\.png), (.*_big\\.png)\\)")
                .matcher(NativeInterface.calls.get(NativeInterface.calls.size() - 1));
        assertTrue(NativeInterface.calls.toString(), result.matches());
        assertTrue(result.group(1).startsWith(client.getFilesDir() + "/res/picked_img/"));
        Bitmap small = BitmapFactory.decodeFile(result.group(1));
        Bitmap big = BitmapFactory.decodeFile(result.group(2));
        assertEquals(64, small.getWidth());
        assertEquals(48, small.getHeight());
        assertEquals(320, big.getWidth());
        assertEquals(240, big.getHeight());
    }

    @Test
    public void cancelReportsCancel() {
        // Cancel reports code 2 with null paths. Backing out of the gallery with RESULT_CANCELED
        // reports the same thing as the second call.
        pickAndTap(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("NativeOnPickResult(2, null, null)", NativeInterface.calls.get(0));

        pickAndTap(DialogInterface.BUTTON_NEGATIVE);
        Intent gallery = shadowOf(client).getNextStartedActivityForResult().intent;
        shadowOf(client).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        assertEquals("NativeOnPickResult(2, null, null)", NativeInterface.calls.get(1));
    }

    @Test
    public void deniedCameraReportsFail() {
        // The camera choice first asks for CAMERA permission; feeding back a denial reports code 1
        // with null paths.
        pickAndTap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA, shadowOf(client).getLastRequestedPermission().requestedPermissions[0]);
        client.onRequestPermissionsResult(PermissionManager.REQUEST_CAMERA, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("NativeOnPickResult(1, null, null)", NativeInterface.calls.get(0));
    }
}

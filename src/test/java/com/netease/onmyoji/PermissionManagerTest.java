/*
 * Drives PermissionManager.request against a started Client and answers its permission requests by
 * hand. answer() grants the permission in Robolectric's application shadow when the result is a
 * grant, then calls Client.onRequestPermissionsResult and idles the main looper so dialogs and
 * follow-up work appear. One test checks that a fine-location grant starts location updates. The
 * other walks a denied storage request through its explanation dialog and a second request.
 */
package com.netease.onmyoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private Client client;

    @Before
    public void start() throws InterruptedException {
        // Start.client waits for the agreement's threads first, so getLatestDialog in these tests
        // returns the permission dialogs rather than an agreement dialog that shows up later.
        client = Start.client();
    }

    private void answer(int code, String permission, int result) {
        // The grant is recorded before the callback runs, so a permission check made while the
        // result is handled already sees it granted; a denial leaves it ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        client.onRequestPermissionsResult(code, new String[]{permission}, new int[]{result});
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void grantedLocationStartsUpdates() {
        LocationManager locations = (LocationManager) client.getSystemService(Context.LOCATION_SERVICE);
        // request returns false while the permission is not held, and no location listener exists
        // until the answer arrives.
        assertFalse(PermissionManager.request(client, null, Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(0, shadowOf(locations).getRequestLocationUpdateListeners().size());

        // Answering with the location request code and a grant is what leads Client to register a
        // listener.
        answer(PermissionManager.REQUEST_ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                PackageManager.PERMISSION_GRANTED);
        assertFalse(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void deniedStorageExplainsAndAsksAgain() {
        List<Boolean> told = new ArrayList<>();
        // told collects each boolean PermissionManager passes to the callback; after the denial
        // below it holds a single false.
        PermissionManager.request(client, told::add, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The first dialog appears before any system request is made; clicking its positive button
        // is what sends the request.
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest asked = shadowOf(client).getLastRequestedPermission();
        assertEquals(PermissionManager.REQUEST_WRITE_EXTERNAL_STORAGE, asked.requestCode);

        // The rationale flag is set before the denial, and with it set the denial is answered by
        // the tip dialog checked below.
        shadowOf(client.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answer(asked.requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of(false), told);
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(client.getString(R.string.neox_permission_tip_msg_write_external),
                shadowOf(tip).getMessage().toString());
        assertEquals(client.getString(R.string.neox_resettings),
                tip.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(client.getString(R.string.neox_exit),
                tip.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The tip's positive button, labelled neox_resettings, asks again for the same permission
        // with the same request code.
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest again = shadowOf(client).getLastRequestedPermission();
        assertEquals(PermissionManager.REQUEST_WRITE_EXTERNAL_STORAGE, again.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, again.requestedPermissions[0]);
    }
}

/*
 * Checks the image picker end to end under Robolectric. The nested provider answers media-store
 * queries with PNG files the test writes. Client.pickImages launches NeoXImagePickerActivity for a
 * result, and the test clicks grid cells and then the apply or back button. Each picker result is
 * handed back to Client through receiveResult, and the test then compares what was recorded in
 * NativeInterface.calls. The provider's image list is static and shared, so it is cleared before
 * being filled.
 */
package com.netease.onmyoji;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.neox.NativeInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NeoXImagePickerActivityTest {
    /** The device's media store, holding the images a test made. */
    public static class MediaStoreProvider extends ContentProvider {
        static final List<File> images = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are whatever projection the picker asks for, and each row fills
            // them by position with index, path, size and name; MatrixCursor.addRow throws when
            // the projection has other than four columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File image : images) {
                // indexOf gives the list position as the row id, so ids run 0, 1, 2 in creation
                // order; two equal File entries would share the first one's id.
                cursor.addRow(new Object[]{images.indexOf(image), image.getPath(), image.length(), image.getName()});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void returnsTheTwoChosenImagesToTheEngine() throws Exception {
        // calls is static and keeps entries across tests, so it is emptied before anything is
        // recorded to it.
        NativeInterface.calls.clear();
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        MediaStoreProvider.images.clear();
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            File image = new File(client.getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(image)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            MediaStoreProvider.images.add(image);
        }
        // Registering under MediaStore.AUTHORITY routes the picker's media-store queries to
        // MediaStoreProvider; query reads the image list only when called, so the files written
        // above are all present.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        client.pickImages(2);
        // pickImages only starts the picker for a result; this intent is reused to build the
        // picker and to match receiveResult to that request.
        Intent open = shadowOf(client).getNextStartedActivityForResult().intent;
        NeoXImagePickerActivity picker = Robolectric.buildActivity(NeoXImagePickerActivity.class, open).setup().get();
        // Idling the main looper runs what the picker posted to the main thread, so the grid has
        // its three cells before they are counted.
        ShadowLooper.idleMainLooper();
        GridView grid = picker.findViewById(R.id.gridview);
        assertEquals(3, grid.getChildCount());
        grid.getChildAt(0).performClick();
        grid.getChildAt(2).performClick();
        grid.getChildAt(1).performClick(); // a third is one too many
        TextView apply = picker.findViewById(R.id.button_apply);
        // With a limit of 2, the label still reads (2/2) after the refused third click, and the
        // result lists cells 0 and 2 but not 1.
        assertEquals(picker.getString(R.string.neox_pick_image_use) + "(2/2)", apply.getText().toString());
        apply.performClick();
        shadowOf(client).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // asked again, the user goes back
        client.pickImages(2);
        // The first request's intent is reused to build the second picker and to deliver its
        // result.
        picker = Robolectric.buildActivity(NeoXImagePickerActivity.class, open).setup().get();
        picker.findViewById(R.id.button_back).performClick();
        // Back leaves a result code and no data intent, so null is passed as the data.
        shadowOf(client).receiveResult(open, shadowOf(picker).getResultCode(), null);
        // Both results are recorded in request order: the first with 0 and the two chosen paths,
        // the second with 2 and null.
        assertEquals(Arrays.asList("NativeOnPickImagesResult(0, (" + MediaStoreProvider.images.get(0).getPath() + ", "
                + MediaStoreProvider.images.get(2).getPath() + "))", "NativeOnPickImagesResult(2, null)"), NativeInterface.calls);
    }
}

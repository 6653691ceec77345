/*
 * Starts the face detector from a Robolectric Client activity and waits for its background setup.
 * It then checks that the model files were copied and that the app key was refused, and that
 * detection returns null instead of reaching the native library.
 */
package com.netease.facealndetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.netease.onmyoji.Client;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FaceAlnDetectorTest {
    @Test
    public void copiesItsModelFilesAndItsKeyCheckRefuses() throws InterruptedException {
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        FaceAlnDetector detector = FaceAlnDetector.getDetector();
        detector.init(client, "app-key");

        PreferenceStore store = PreferenceStore.getInstance(client);
        // Polls for up to ten seconds, idling the main looper each round, until isReady is true
        // and expire_time has left its default of 1. The key check writes that value from
        // background work, so a single check right after init would race it.
        long deadline = System.currentTimeMillis() + 10000;
        while ((!detector.isReady() || store.getLong("expire_time", 1L) == 1L) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(detector.isReady());
        // Every name in ConfigCopier.FILES must exist under the app's files directory with a
        // non-zero length; the name is the assertion message, so a failure says which file.
        for (String name : ConfigCopier.FILES) {
            assertTrue(name, new File(client.getFilesDir(), name).length() > 0);
        }
        // no key server confirms the key: detection is refused before it reaches the library
        assertEquals(-2L, store.getLong("expire_time", 1L));
        assertNull(detector.detectAln(new byte[16], 4, 4, 0));
        // the detector itself is libFaceAlignmentor.so, loaded with its Java half: it isn't here
        assertThrows(LinkageError.class, () -> detector.initDetector(0));
    }
}

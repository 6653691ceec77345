/*
 * Covers two entry points reached from Client: network diagnosis through Dctool, and the
 * expansion-file download started by ObbAlarmReceiver. Both diagnosis calls must end in
 * LinkageError, because the native library they load is absent under Robolectric. The alarm test
 * follows the started-service intent into ObbDownloaderService and polls its state until the
 * licence check refuses.
 */
package com.netease.onmyoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DctoolAndExpansionTest {
    @Test
    public void networkDiagnosisRunsUpToItsLibrary() {
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        Dctool dctool = new Dctool(client);
        // libunisdkdctool.so, loaded with its Java half, runs the diagnosis: it isn't here
        assertThrows(LinkageError.class, () -> dctool.startDctool("{\"OpenLog\":\"true\"}"));
        assertThrows(LinkageError.class, dctool::ManualPing);
    }

    @Test
    public void expansionDownloadAlarmStartsTheServiceWhoseLicenceCheckRefuses() throws InterruptedException {
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        new ObbAlarmReceiver().onReceive(client, new Intent());
        // The receiver only starts a service, so the next started-service intent recorded on the
        // application must name ObbDownloaderService.
        Intent started = shadowOf(client.getApplication()).getNextStartedService();
        assertEquals(ObbDownloaderService.class.getName(), started.getComponent().getClassName());

        ObbDownloaderService service = Robolectric.buildService(ObbDownloaderService.class, started)
                .create().startCommand(0, 1).get();
        // The licence check finishes on another thread, so the state is polled every 10 ms for up
        // to 10 seconds before the final assertion.
        long deadline = System.currentTimeMillis() + 10000;
        while (service.getState() != DownloaderService.STATE_FAILED_UNLICENSED && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(DownloaderService.STATE_FAILED_UNLICENSED, service.getState());
    }
}

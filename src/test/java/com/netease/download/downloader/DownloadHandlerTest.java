/*
 * Runs the download engine inside a Robolectric Client activity against DownloadServer. One test
 * stops a large download partway and checks that a new handler resumes it. Two others check the
 * HTTPDNS path under a UTC+8 default time zone. Results come from the listener's finish queue
 * through awaitFinish, and the server's request log shows which ranges and addresses were used.
 */
package com.netease.download.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.download.handler.Dispatcher;
import com.netease.download.httpdns.DnsCache;
import com.netease.download.httpdns.HttpDnsCore;
import com.netease.download.httpdns.param.WsDnsParams;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadHandlerTest extends DownloadTestBase {

    /**
     * A DownloadParams for project proj that saves name into the test's own folder; the other
     * arguments are the same for every call.
     */
    private DownloadParams params(String name, String md5, long size, String overSea) {
        return new DownloadParams("proj", name, name, new File(dir, name).getPath(), md5, size, overSea, false, false,
                false, "patch", "", listener);
    }

    // D3: stop during the transfer reports -2; started again, the parts resume where they stopped
    @Test
    public void stopInterruptsAndTheNextStartResumes() throws Exception {
        putConfig("proj", "https://cdn1.update.example/res/<1>", "https://cdn2.update.example/res/<1>");
        byte[] a = serve("res/big.bin", 4 * 1024 * 1024);
        // A 10 ms pause per chunk keeps the 4 MiB transfer running long enough for stop to land
        // partway.
        server.chunkDelayMs = 10;
        final DownloadHandler handler = new DownloadHandler(client, params("big.bin", md5(a), a.length, "1"));
        finished.clear();
        assertTrue(handler.start(client));
        // Blocks until the first progress report, so the transfer has begun before stop.
        progress.take();
        assertTrue(handler.stop());
        assertEquals(-2, awaitFinish().getInt("code"));

        // Cleared so the check below sees only the second run's requests.
        server.requests.clear();
        server.chunkDelayMs = 0;
        assertTrue(new DownloadHandler(client, params("big.bin", md5(a), a.length, "1")).start(client));
        assertEquals(0, awaitFinish().getInt("code"));
        assertArrayEquals(a, Files.readAllBytes(new File(dir, "big.bin").toPath()));
        boolean resumed = false;
        synchronized (server.requests) {
            for (String r : server.requests) {
                // The test counts a range from 0, or from half the size (2097152 of 4194304
                // bytes), as a fresh part. A range starting anywhere else shows a part continuing
                // the first run's bytes.
                resumed |= r.contains("range=bytes=") && !r.contains("range=bytes=0-")
                        && !r.contains("range=bytes=" + a.length / 2 + "-");
            }
        }
        assertTrue(server.requests.toString(), resumed);
    }

    // D5: in UTC+8 with both CDNs failing, HTTPDNS gives an address that serves the file
    @Test
    public void httpDnsResolvesCdnWhenItsNameFails() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Switched for this test only and restored in finally, so later tests keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            putConfig("projdns", "https://gdl1.cdn.example/res/<1>");
            // The CDN's name is set to fail at the server, so the file has to come through an
            // address that HTTPDNS resolves for it.
            server.setFailing("gdl1.cdn.example", true);
            server.dns("httpdns", "198.51.100.1");
            server.dns("edge.httpdns.com", "198.51.100.2");
            server.dns("gdl1.cdn.example", "198.51.100.3", "198.51.100.4");
            byte[] a = serve("res/d.bin", 20000);
            DownloadParams p = new DownloadParams("projdns", "d.bin", "d.bin", new File(dir, "d.bin").getPath(), md5(a),
                    a.length, "0", false, false, false, "patch", "", listener);
            assertTrue(new DownloadHandler(client, p).start(client));
            JSONObject f = awaitFinish();
            assertEquals(0, f.getInt("code"));
            assertArrayEquals(a, Files.readAllBytes(new File(dir, "d.bin").toPath()));
            // The file request went to the first address listed for the CDN name.
            assertTrue(server.requests.toString(), server.requests.toString().contains("198.51.100.3 /res/d.bin"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // D5: HTTPDNS answers 200 after every edge address of the list was dropped from the cache
    @Test
    public void httpDnsAnswersAfterEveryEdgeAddressWasDropped() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            server.dns("httpdns", "198.51.100.1");
            server.dns("edge.httpdns.com", "198.51.100.2");
            server.dns("gdl2.cdn.example", "198.51.100.3");
            TaskParams task = new TaskParams();
            task.setDownloadParams(new DownloadParams("projdns", "e.bin", "e.bin", new File(dir, "e.bin").getPath(), null,
                    0, "0", false, false, false, "patch", "https://gdl2.cdn.example/res/e.bin", listener));
            // Two edge addresses put on the task beforehand; the last assert expects the used list
            // to hold exactly these.
            task.addHttpdnsEdgeIp("198.51.100.5");
            task.addHttpdnsEdgeIp("198.51.100.6");
            Dispatcher.getTaskParamsMap().put("e.bin", task);
            DownloadCore.newInstance(client); // the engine's log thread and settings, as a download has them
            // Both caches are emptied so each call asks the server instead of reusing a cached
            // answer.
            WsDnsParams.getWsIpCache().clear();
            DnsCache.clear();
            assertEquals(0, HttpDnsCore.reqIpAddrs("e.bin", "gdl2.cdn.example"));
            assertEquals(0, HttpDnsCore.reqTargetHttpdnsIp("e.bin", "gdl2.cdn.example"));
            assertEquals(0, HttpDnsCore.reqCdnTargetIp("e.bin", "gdl2.cdn.example"));
            // Each used address is followed by a comma, in the order added.
            assertEquals("198.51.100.5,198.51.100.6,", task.getUsedDnsips());
        } finally {
            DnsCache.clear();
            TimeZone.setDefault(zone);
        }
    }
}

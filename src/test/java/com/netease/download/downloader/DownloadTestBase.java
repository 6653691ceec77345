/*
 * Shared JUnit setup for the download tests. Before each test it starts a DownloadServer, points
 * the engine's NetUtil at it, and builds a Robolectric Client activity with a fresh folder. After
 * each test it waits for queued log uploads and stops the server. The listener feeds onProgress
 * and onFinish data into two queues, which tests read with take or awaitFinish. The helpers build
 * configs, served files and their MD5s.
 */
package com.netease.download.downloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.netease.download.log.LogRecordThread;
import com.netease.download.network.NetUtil;
import com.netease.download.util.HashUtil;
import com.netease.onmyoji.Client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import stubs.server.DownloadServer;

/** Starts Client and the stand-in servers on 127.0.0.1; collects what a listener hears. */
public abstract class DownloadTestBase {

    protected DownloadServer server;
    protected Activity client;
    protected File dir;
    /**
     * New for every test, since JUnit makes a fresh instance per test method; within one test they
     * keep filling across downloads.
     */
    protected final LinkedBlockingQueue<JSONObject> finished = new LinkedBlockingQueue<>();
    protected final LinkedBlockingQueue<JSONObject> progress = new LinkedBlockingQueue<>();

    protected final DownloadListener listener = new DownloadListener() {
        @Override
        public void onStart(JSONObject data) {
        }

        @Override
        public void onProgress(JSONObject data) {
            progress.add(data);
        }

        @Override
        public void onFinish(JSONObject data) {
            finished.add(data);
        }
    };

    @Before
    public void startServers() throws Exception {
        server = new DownloadServer();
        // Every test gets a new server, so the engine's NetUtil is pointed at this one's base each
        // time.
        NetUtil.sLocalServer = server.base();
        WifiManager wifi = (WifiManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        // Gives the shadowed WifiManager a DhcpInfo to return.
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        client = Robolectric.buildActivity(Client.class).setup().get();
        // Unique per test through nanoTime, so no test finds another's files.
        dir = new File(client.getFilesDir(), "dl" + System.nanoTime());
    }

    @After
    public void stopServers() throws InterruptedException {
        // the one log thread (all tests') sends what is queued before this server stops, not to the next test's
        Handler logs = LogRecordThread.getHandler();
        if (logs != null) {
            CountDownLatch drained = new CountDownLatch(1);
            // The handler runs posts in order, so the latch opens only after everything posted
            // before it; the wait is bounded at 30 seconds.
            logs.post(drained::countDown);
            assertTrue("log uploads still running", drained.await(30, TimeUnit.SECONDS));
        }
        server.stop();
    }

    /** A config with two CDN entries of the given weights, which logs to log.update.example. */
    protected void putConfig(String projectId, String... cdns) {
        // Each given URL becomes one CDNList entry, in order; all other settings are the same for
        // every project.
        JSONArray list = new JSONArray();
        for (String cdn : cdns) {
            list.put(cdn);
        }
        server.putConfig(projectId, "{\"CDNList\":" + list + ",\"Removable\":\"no\",\"SplitThreshold\":\"0\","
                + "\"RemoveSlowCDNTopSpeed\":\"0\",\"RemoveSlowCDNPercent\":\"0\",\"RemoveSlowCDNSpeed\":\"0\","
                + "\"RemoveSlowCDNTime\":\"0\",\"Report\":\"true\",\"ReportUrl\":\"https://log.update.example/query\","
                + "\"ReportIP\":[\"203.0.113.41\"],\"IPDNSPicker\":\"false\",\"PickerURL\":\"https://picker.update.example/\"}");
    }

    protected byte[] serve(String path, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes.
        new Random(size).nextBytes(data);
        server.putFile(path, data);
        return data;
    }

    protected static String md5(byte[] data) throws IOException {
        // HashUtil hashes a file by path, so the bytes are written to a temporary file first.
        File f = File.createTempFile("md5", null);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return HashUtil.calculateHash("MD5", f.getPath());
    }

    /** {"filename", "filepath", "md5", "size"} of one file. */
    protected JSONObject file(String name, String md5, long size) throws Exception {
        // One downfile entry, with its path inside this test's folder.
        return new JSONObject().put("filename", name).put("filepath", new File(dir, name).getPath())
                .put("md5", md5).put("size", size);
    }

    protected static String json(String projectId, String oversea, JSONObject... files) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject f : files) {
            list.put(f);
        }
        // The request JSON: project id, the oversea flag and the downfile list.
        return new JSONObject().put("projectid", projectId).put("oversea", oversea).put("downfile", list).toString();
    }

    protected JSONObject awaitFinish() throws InterruptedException {
        // Each call takes one finish off the queue, oldest first; no finish within 30 seconds
        // fails the test instead of hanging.
        JSONObject data = finished.poll(30, TimeUnit.SECONDS);
        if (data == null) {
            throw new AssertionError("no onFinish");
        }
        return data;
    }
}

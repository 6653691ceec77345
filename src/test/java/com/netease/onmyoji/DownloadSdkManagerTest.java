/*
 * Runs DownloadSdkManager end to end against the fake CDN server and the helpers it inherits from
 * DownloadTestBase (serve, putConfig, json, file, awaitFinish, listener, progress). Each test
 * resets the singleton, starts a batch from a JSON request and reads per-file finish reports.
 * Their code gives the outcome seen here: 0 success, 1 every CDN failed, 2 size mismatch, 3 MD5
 * mismatch, 5 no space. Other checks inspect the server's recorded requests and usage logs, the
 * files written to dir, the progress notification, the repeat alarm and the debug log file.
 */
package com.netease.onmyoji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.netease.download.downloader.DownloadProxy;
import com.netease.download.downloader.DownloadTestBase;
import com.netease.download.downloader.RepeatAlarm;
import com.netease.download.log.LogProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadSdkManagerTest extends DownloadTestBase {

    private DownloadSdkManager manager;

    @Before
    public void newManager() throws Exception {
        // getInstance keeps its manager in the static sInstance, so clearing that field by
        // reflection lets it build a new manager for this test's client instead of reusing one
        // from an earlier test.
        Field instance = DownloadSdkManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = DownloadSdkManager.getInstance(client);
        // Project proj gets two CDN URL patterns; the batch test expects one part of a file from
        // each.
        putConfig("proj", "https://cdn1.update.example/res/<1>", "https://cdn2.update.example/res/<1>");
    }

    /**
     * Returns the first recorded request to host whose path starts with /res/ plus path and that
     * carries range=, or null. The list is read under its own lock because the server records
     * requests while downloads run.
     */
    private String range(String host, String path) {
        synchronized (server.requests) {
            for (String r : server.requests) {
                if (r.startsWith(host + " /res/" + path) && r.contains("range=")) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Waits until the manager, which hears after us, has added up pSize bytes and dismissed its notification. */
    private void awaitBatchDone(long pSize) throws InterruptedException {
        NotificationManager nm = (NotificationManager) client.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls every 100 ms for up to 5 seconds. Both conditions must hold, because the manager
        // adds up its total and dismisses the notification after the listener has already heard
        // the finish.
        for (int i = 0; i < 50 && (manager.getNowSuccessSize() != pSize || !shadowOf(nm).getAllNotifications().isEmpty()); i++) {
            Thread.sleep(100);
        }
        assertEquals(pSize, manager.getNowSuccessSize());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    // G17, D1, D2: two files from two CDN entries, one after another, with progress and notification
    @Test
    public void batchDownloadsBothFilesAcrossTwoCdnsWithNotification() throws Exception {
        // At 300000 bytes, a.bin is fetched in ranged parts; the asserts below expect part 0 from
        // cdn1 and part 1 from cdn2.
        byte[] a = serve("res/a.bin", 300000);
        byte[] b = serve("res/b.bin", 200001);
        manager.start(json("proj", "1", file("a.bin", md5(a), a.length), file("b.bin", md5(b), b.length)), listener);

        Set<String> done = new HashSet<>();
        // The two files may finish in either order, so their names are collected in a set and
        // compared as a whole.
        for (int i = 0; i < 2; i++) {
            JSONObject f = awaitFinish();
            assertEquals(0, f.getInt("code"));
            done.add(f.getString("filename"));
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("a.bin", "b.bin")), done);
        assertArrayEquals(a, Files.readAllBytes(new File(dir, "a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(dir, "b.bin").toPath()));
        assertNotNull("part 0 from cdn1", range("cdn1.update.example", "a.bin"));
        assertNotNull("part 1 from cdn2", range("cdn2.update.example", "a.bin"));
        assertFalse(progress.isEmpty());
        // shown while it ran, dismissed once both were in
        awaitBatchDone(a.length + b.length);
        assertEquals(100, manager.getDownloadProgress());
    }

    @Test
    public void progressNotificationShowsWhileFilesAreMissing() throws Exception {
        byte[] a = serve("res/n.bin", 1000);
        // missing.bin is never served and has no MD5; its finish report is awaited but not
        // checked. With that file outstanding, the progress notification must still be showing,
        // and there must be exactly one.
        manager.start(json("proj", "1", file("n.bin", md5(a), a.length), file("missing.bin", null, 10)), listener);
        awaitFinish();
        awaitFinish();
        NotificationManager nm = (NotificationManager) client.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void wrongMd5Gives3() throws Exception {
        byte[] a = serve("res/m.bin", 5000);
        // The MD5 is well formed but doesn't match the served bytes, so the check after download
        // yields code 3.
        manager.start(json("proj", "1", file("m.bin", "0123456789abcdef0123456789abcdef", a.length)), listener);
        assertEquals(3, awaitFinish().getInt("code"));
    }

    @Test
    public void sizeMismatchGives2() throws Exception {
        byte[] a = serve("res/s.bin", 5000);
        // The declared size is one byte more than the server sends, which yields code 2.
        manager.start(json("proj", "1", file("s.bin", md5(a), a.length + 1)), listener);
        assertEquals(2, awaitFinish().getInt("code"));
    }

    @Test
    public void noSpaceGives5() throws Exception {
        // 2^60 bytes: the server only claims this size for the file, and no storage can hold it,
        // so the manager reports code 5.
        long huge = 1L << 60;
        server.claimSize("res/huge.bin", huge);
        manager.start(json("proj", "1", file("huge.bin", null, huge)), listener);
        assertEquals(5, awaitFinish().getInt("code"));
    }

    @Test
    public void failingCdnGivesWayToTheNext() throws Exception {
        byte[] a = serve("res/f.bin", 100000);
        // Every request to cdn1 fails. The file must still arrive whole, the report must carry its
        // full size, and a range request must be recorded at cdn2.
        server.setFailing("cdn1.update.example", true);
        manager.start(json("proj", "1", file("f.bin", md5(a), a.length)), listener);
        JSONObject f = awaitFinish();
        assertEquals(0, f.getInt("code"));
        assertEquals(a.length, f.getLong("size"));
        assertArrayEquals(a, Files.readAllBytes(new File(dir, "f.bin").toPath()));
        assertNotNull(range("cdn2.update.example", "f.bin"));
        awaitBatchDone(a.length);
    }

    // D2: a one-part file, then one over three CDNs whose other two parts finish while the batch,
    // held in its log after taking the first part's code, takes none: every code waits its turn
    @Test
    public void batchKeepsEveryPartCodeThatFinishesBeforeItIsTaken() throws Exception {
        // Reached by binary name and reflection because the test has no direct reference to the
        // nested class's static field.
        Field core = Class.forName("com.netease.download.task.TaskManager$SynDownloadTask").getDeclaredField("mInstance");
        core.setAccessible(true);
        core.set(null, null); // the batch's core is new, as in a fresh process
        putConfig("one", "https://cdn1.update.example/res/<1>");
        // Project one has a single pattern and project three has three. t.txt overrides projectid
        // to one, so it comes whole as one part, while b.bin spreads over all three CDNs.
        putConfig("three", "https://cdn1.update.example/res/<3>", "https://cdn2.update.example/res/<1>",
                "https://cdn3.update.example/res/<1>");
        byte[] t = serve("res/t.txt", 65);
        byte[] b = serve("res/b.bin", 250001);
        final CountDownLatch allIn = new CountDownLatch(1);
        PrintStream logStream = ShadowLog.stream;
        // Swapping ShadowLog.stream lets the test see each log line as it is written and stall the
        // thread that writes it.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            private volatile int parts;

            @Override
            public void println(String line) {
                // Counts per-part finish codes for b.bin logged by DownloadCore. The release is
                // posted to the writer's own looper, so it can run only once that log call has
                // returned.
                if (line.contains("/DownloadCore: setWaitFinish data1=") && line.contains("b.bin") && ++parts == 3) {
                    new Handler(Looper.myLooper()).post(allIn::countDown); // after the third code is queued
                } else if (line.contains("/DownloadCore: 0=") && parts > 0) {
                    try {
                        allIn.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the log-writing thread can still see it.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        try {
            manager.start(json("three", "1", file("t.txt", md5(t), t.length).put("projectid", "one"),
                    file("b.bin", md5(b), b.length)), listener);
            // t.txt, a single part from project one, is the first to finish.
            assertEquals("t.txt", awaitFinish().getString("filename"));
            JSONObject f = awaitFinish();
            assertEquals(0, f.getInt("code"));
            assertEquals("b.bin", f.getString("filename"));
        } finally {
            // Puts the original log stream back even if an assert fails, so later tests log
            // normally.
            ShadowLog.stream = logStream;
        }
        assertArrayEquals(b, Files.readAllBytes(new File(dir, "b.bin").toPath()));
        // A range request at cdn3 proves the third part came from the third CDN.
        assertNotNull(range("cdn3.update.example", "b.bin"));
    }

    // D4: config host down, its lvsip address answers (in UTC+8); a "list" file is saved, MD5-checked
    @Test
    public void configComesThroughIpFallbackAndListFileIsSaved() throws Exception {
        putConfig("proj4", "https://cdn1.update.example/res/<1>", "https://cdn2.update.example/res/<3>");
        // The config host fails, so the config has to be fetched through its IP fallback, which
        // the request list is checked for below.
        server.setFailing("mbdl.update.example", true);
        byte[] a = serve("res/c.bin", 4000);
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched only around the start call and restored in finally, so
        // other tests keep the JVM's own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            manager.start(json("proj4", "0", file("c.bin", md5(a), a.length)), listener);
            assertEquals(0, awaitFinish().getInt("code"));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertTrue(server.requests.contains("203.0.113.21 /proj4.mbdl"));

        byte[] list = serve("lists/files.txt", 700);
        // A list item has type list and its own full url, and the request's project is empty, so
        // the file is fetched from that url rather than through a CDN pattern.
        JSONObject item = file("files.txt", md5(list), list.length).put("type", "list")
                .put("url", "https://lists.update.example/lists/files.txt");
        manager.start(json("", "1", item), listener);
        JSONObject f = awaitFinish();
        assertEquals(0, f.getInt("code"));
        assertArrayEquals(list, Files.readAllBytes(new File(dir, "files.txt").toPath()));
    }

    // D6: a task that failed on every CDN is paused; the alarm restarts it once they answer again
    @Test
    public void repeatingAlarmRestartsPausedTask() throws Exception {
        byte[] a = serve("res/r.bin", 50000);
        server.setFailing("cdn1.update.example", true);
        server.setFailing("cdn2.update.example", true);
        manager.start(json("proj", "1", file("r.bin", md5(a), a.length)), listener);
        // With both CDNs failing, code 1 reports the task failed everywhere; it is then kept as
        // paused, with an alarm scheduled.
        assertEquals(1, awaitFinish().getInt("code"));
        assertTrue(DownloadProxy.hasPausedTasks());
        AlarmManager am = (AlarmManager) client.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent behind the scheduled repeat alarm must be immutable.
        assertTrue(shadowOf(shadowOf(am).getNextScheduledAlarm().operation).isImmutable());

        server.setFailing("cdn1.update.example", false);
        server.setFailing("cdn2.update.example", false);
        // Delivering the repeating intent directly runs what the alarm would run: the paused task
        // restarts and this time succeeds.
        new RepeatAlarm().onReceive(client, new Intent("repeating"));
        assertEquals(0, awaitFinish().getInt("code"));
        assertArrayEquals(a, Files.readAllBytes(new File(dir, "r.bin").toPath()));
        assertFalse(DownloadProxy.hasPausedTasks());
        // A second tick with nothing paused leaves no alarm scheduled.
        new RepeatAlarm().onReceive(client, new Intent("repeating"));
        assertEquals(null, shadowOf(am).getNextScheduledAlarm());
    }

    // D7: status and patch logs reach the config's report host; the debug log goes to a file
    @Test
    public void usageLogsAndFileLogAreWritten() throws Exception {
        byte[] a = serve("res/l.bin", 3000);
        // OpenLog set to true in the request root turns on the status and patch reports and the
        // file log that the checks below look for.
        JSONObject root = new JSONObject(json("proj", "1", file("l.bin", md5(a), a.length))).put("OpenLog", "true");
        manager.start(root.toString(), listener);
        assertEquals(0, awaitFinish().getInt("code"));
        Set<String> types = new HashSet<>();
        // Reports arrive asynchronously, so this polls every 100 ms for up to 10 s until a patch
        // report appears, collecting types under the server log's lock.
        for (int i = 0; i < 100 && !types.contains("patch"); i++) {
            Thread.sleep(100);
            synchronized (server.logs) {
                for (Map<String, String> log : server.logs) {
                    types.add(log.get("type"));
                }
            }
        }
        assertTrue(types.toString(), types.contains("status") && types.contains("patch"));
        File log = new File(client.getExternalCacheDir(), "download_log.txt");
        String last = "DownloadCore: final download result=0";
        // The file log is written behind the download, so this waits up to 5 s for its
        // final-result line. ISO-8859-1 maps every byte to one char, so decoding never fails on
        // arbitrary bytes.
        for (int i = 0; i < 50 && !new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1).contains(last); i++) {
            Thread.sleep(100);
        }
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1).contains(last));
    }

    // D7: finish() waits for late entries on its own thread, not on the caller's (the UI thread)
    @Test
    public void fileLogFinishReturnsAtOnce() throws Exception {
        // The constructor is reached by reflection; the test passes only if finish() returns
        // within 5 seconds.
        Constructor<LogProxy> proxy = LogProxy.class.getDeclaredConstructor();
        proxy.setAccessible(true);
        long start = System.currentTimeMillis();
        proxy.newInstance().finish(); // a log of its own: the marker it queues ends no writer
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}

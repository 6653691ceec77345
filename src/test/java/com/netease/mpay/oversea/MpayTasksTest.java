/*
 * Runs the SDK's login and receipt tasks directly from a plain Activity against an in-process
 * AccountServer, checking what they save and which requests the server logs. Each task is executed
 * and waitFor idles the main looper until the Outcome listener reports. setUp points
 * AppConfig.currentHost at the server, mounts external storage and grants write permission before
 * the activity is built. tearDown reuses MpayOverseaApiTest's drain before the server stops. The
 * last test writes encrypted preference entries by hand to check that unreadable stored data reads
 * back as nothing.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.common2.Cipher;
import com.netease.mpay.oversea.common2.Codec;
import com.netease.mpay.oversea.server.AccountServer;
import com.netease.mpay.oversea.storage.Serializer;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.AbstractLoginTask;
import com.netease.mpay.oversea.task.GuestLoginTask;
import com.netease.mpay.oversea.task.ReceiptUploadTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.StoredLoginTask;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/** The account SDK's tasks as it runs them, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MpayTasksTest {
    private AccountServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer();
        server.start();
        // currentHost is the host these tasks send to, so it is set here directly rather than
        // through defaultHost.
        AppConfig.currentHost = server.url();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws InterruptedException {
        MpayOverseaApiTest.drainBackgroundWork();
        server.stop();
    }

    /** What a login task's listener heard. */
    static class Outcome implements AbstractLoginTask.ResultListener {
        /**
         * errCode stays null when onSuccess is called, which the tests use as the sign of success.
         */
        ServerApiCallback.ErrCode errCode;
        ApiError error;
        ProviderInfoResponse response;
        boolean done;

        public void onError(ServerApiCallback.ErrCode errCode, ApiError error) {
            this.errCode = errCode;
            this.error = error;
            done = true;
        }

        /**
         * The account id and flag are ignored; only the response is kept.
         */
        public void onSuccess(String accountId, ProviderInfoResponse response, boolean flag) {
            this.response = response;
            done = true;
        }
    }

    /**
     * Same polling as MpayOverseaApiTest.waitFor but with a 10 s deadline.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    private Outcome run(AbstractLoginTask task, Outcome outcome) throws Exception {
        // execute() returns before the result; the listener is called on the main looper, hence
        // the idling in waitFor.
        task.execute();
        waitFor(() -> outcome.done);
        return outcome;
    }

    private Outcome guestLogin(String gameId) throws Exception {
        Outcome outcome = new Outcome();
        // The null and false arguments are passed as they stand.
        return run(new GuestLoginTask(activity, gameId, null, false, outcome), outcome);
    }

    private long requests(String request) {
        // Counts exact "METHOD path" entries in the server's request log.
        return Collections.frequency(server.requests, request);
    }

    @Test
    public void deviceIsRegisteredOnceAndSharedWithAnotherGame() throws Exception {
        guestLogin("g1");
        String deviceId = new Storage(activity, "g1").deviceInfoStore().getDeviceInfo().userId;
        // The saved device id is the one the server assigned to the device's uuid, the only entry
        // in devicesByUuid.
        assertEquals(server.devicesByUuid.values().iterator().next(), deviceId);
        guestLogin("g1");
        // A second guest login reuses the saved device and registers nothing new.
        assertEquals(1, requests("POST /api/devices/init"));

        // Another game's app has its own (empty) preferences and finds the device in the shared file.
        activity.getSharedPreferences("mpay_oversea_account_" + Storage.deviceKey(), Context.MODE_PRIVATE).edit().clear().commit();
        assertNull(new Storage(activity, "g2").loginRecordStore().getLoginRecord());
        // A null errCode means g2's guest login succeeded.
        assertEquals(null, guestLogin("g2").errCode);
        // g2 saves the same device id, and the init count below stays at 1.
        assertEquals(deviceId, new Storage(activity, "g2").deviceInfoStore().getDeviceInfo().userId);
        assertEquals(1, requests("POST /api/devices/init"));
    }

    @Test
    public void guestLoginIsSavedAndItsStoredTokenRefreshedAcrossARestart() throws Exception {
        ProviderInfoResponse guest = guestLogin("g1").response;
        LoginRecord record = new Storage(activity, "g1").loginRecordStore().getLoginRecord();
        assertEquals(guest.userId, record.accountName);
        assertEquals(guest.token, record.accessToken);
        assertEquals(LoginType.GUEST, record.currentType);
        assertEquals(Collections.singletonList(LoginType.GUEST), record.loginTypes);

        // A new activity (the game started again) reads the same record and refreshes its token.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginRecord stored = new Storage(activity, "g1").loginRecordStore().getLoginRecord();
        Outcome refresh = new Outcome();
        // Runs on a record read back from storage, as after a restart.
        run(new StoredLoginTask(activity, "g1", stored, refresh), refresh);
        assertEquals(null, refresh.errCode);
        LoginRecord refreshed = new Storage(activity, "g1").loginRecordStore().getLoginRecord();
        assertEquals(guest.userId, refreshed.accountName);
        // A new token differs from the first, and the stored one equals the token in the response.
        assertNotEquals(guest.token, refreshed.accessToken);
        assertEquals(refresh.response.token, refreshed.accessToken);
    }

    @Test
    public void expiredTokenIsLogoutAndClearsTheStoredToken() throws Exception {
        guestLogin("g1");
        LoginRecord stored = new Storage(activity, "g1").loginRecordStore().getLoginRecord();
        // The stale token is set only on the in-memory record, which is what the task sends.
        stored.accessToken = "stale";
        Outcome outcome = new Outcome();
        run(new StoredLoginTask(activity, "g1", stored, outcome), outcome);
        assertEquals(ServerApiCallback.ErrCode.ERR_LOGOUT, outcome.errCode);
        // The server's 1301 error is reported as ERR_LOGOUT.
        assertEquals(1301, outcome.error.getCode());
        // The task also clears the token that was saved in storage.
        assertNull(new Storage(activity, "g1").loginRecordStore().getLoginRecord().accessToken);
    }

    @Test
    public void receiptIsKeptWhileTheServerIsDownAndSentOnTheNextTry() throws Exception {
        guestLogin("g1");
        Storage storage = new Storage(activity, "g1");
        LoginRecord record = storage.loginRecordStore().getLoginRecord();
        HashMap<String, String> receipt = new HashMap<>();
        receipt.put("order_id", "o1");
        // Stopped before saveAndUpload, so the upload fails.
        server.stop();
        // saveAndUpload returns true once the receipt is saved, even though the upload then fails.
        assertTrue(new ReceiptUploadTask(activity, "g1", record, "u1", receipt).saveAndUpload());
        // the failed upload has ended before the server is back
        MpayOverseaApiTest.drainBackgroundWork();
        ShadowLooper.idleMainLooper();
        // The receipt stays saved after the failed upload.
        assertEquals(1, storage.getReceiptStorage().loadAll().size());

        server.start();
        // With null uid and receipt nothing new is added; the receipt kept earlier is sent and
        // then removed.
        new ReceiptUploadTask(activity, "g1", record, null, null).saveAndUpload();
        waitFor(() -> storage.getReceiptStorage().loadAll().isEmpty());
        assertEquals(1, server.orders.size());
        assertEquals("o1", server.orders.get(0).getString("order_id"));
        // The uid saved with the receipt is sent with the order.
        assertEquals("u1", server.orders.get(0).getString("uid"));
    }

    /** Puts the bytes, encrypted as the stores keep them, into a store's preference file. */
    private void store(String file, String key, String name, byte[] data) {
        // The bytes are encrypted with the key, then encoded to a string, the form the stores read
        // back.
        activity.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                .putString(name, Codec.encode(Cipher.encrypt(data, key))).commit();
    }

    @Test
    public void unreadableStoredRecordsReadAsNothingStored() throws Exception {
        Storage storage = new Storage(activity, "g1");
        byte[] unreadable = {'x'};
        // the device entry: a list where a map belongs, then bytes that are neither
        for (byte[] device : new byte[][]{Serializer.serialize(new ArrayList<byte[]>()), unreadable}) {
            // The device entry lives in the file named after Storage.deviceKey() and is encrypted
            // with that key.
            store("mpay_oversea_account_" + Storage.deviceKey(), Storage.deviceKey(), "dev", device);
            assertNull(storage.deviceInfoStore().getDeviceInfo());
        }
        // The login record lives in the game's own file, encrypted with the game id.
        store("mpay_oversea_g1", "g1", "login", unreadable);
        assertNull(storage.loginRecordStore().getLoginRecord());
        // a host list whose one entry can't be read
        HashMap<String, String> hosts = new HashMap<>();
        // Entry "0" holds an encoded, serialized list whose single element is unreadable.
        hosts.put("0", Codec.encode(Serializer.serialize(new ArrayList<byte[]>(Collections.singletonList(unreadable)))));
        store("mpay_oversea_g1", "g1", "host", Serializer.serialize(hosts));
        // The unreadable entry yields a null current host rather than an exception.
        assertNull(storage.getHostStore().getCurrentHost());
    }
}

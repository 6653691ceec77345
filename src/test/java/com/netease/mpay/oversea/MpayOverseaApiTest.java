/*
 * Drives the SDK's public login, receipt and role calls from a real Client activity under
 * Robolectric, with an in-process AccountServer whose `requests`, `orders` and `roles` lists are
 * read back as evidence. Every test first starts the server, resets the MpayAppInstance singleton,
 * mounts external storage and grants write permission, and only then builds the Client and
 * MpayOverseaApi. The API therefore sees storage and host settings from its very first call.
 * Robolectric records the screens the SDK starts but does not run them, so takeStarted and
 * nextScreen pop each started intent and build MpayActivity by hand. waitFor idles the main looper
 * while background threads and AsyncTasks reply, and tearDown drains that work before the server
 * stops. The static helpers are public so that other test classes can share them.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.server.AccountServer;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.handlers.MpayActivity;
import com.netease.onmyoji.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The account SDK's public API, run on the game's Client activity against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MpayOverseaApiTest {
    /**
     * The game id given to the API and to every Storage built here, so stored() reads the same
     * record the SDK saved.
     */
    private static final String GAME = "g1";
    AccountServer server;
    Client client;
    MpayOverseaApi api;

    /** What the game heard. */
    static class Heard implements MpayLoginCallback {
        /**
         * Set by both success callbacks, so a bind result and a login result look the same to the
         * tests.
         */
        User user;
        Integer failure;
        boolean loggedOut;

        public void onLoginSuccess(User user) {
            this.user = user;
        }

        public void onBindSuccess(User user) {
            this.user = user;
        }

        /**
         * Only the code is kept; the message is dropped, and a later failure overwrites an earlier
         * one.
         */
        public void onFailure(int code, String msg) {
            failure = code;
        }

        public void onUserLogout() {
            loggedOut = true;
        }

        /**
         * True after the first callback of any kind, which is what waitFor polls before a test
         * checks which one it was.
         */
        boolean any() {
            return user != null || failure != null || loggedOut;
        }
    }

    /** The account server stand-in, started, with the SDK pointed at it and no Google account on the device. */
    public static AccountServer startServer() throws Exception {
        AccountServer server = new AccountServer();
        server.start();
        // A static field, so every later SDK request in this JVM goes to this server until the
        // next test's startServer overwrites it.
        AppConfig.defaultHost = server.url();
        // Tests that want a Google login set an account after this call, as
        // googleAccountLogsInWithItsServerAuthCode does.
        GoogleSignInAccount.setDeviceAccount(null);
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // MpayAppInstance is a process-wide singleton, so without this reset the previous test's
        // state would carry into this one.
        MpayAppInstance.getInstance().reset();
        // Both settings come before start(), so the API built there already runs with external
        // storage mounted and writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Drained before stop() so that work still in flight finds this server up rather than
        // failing part-way.
        drainBackgroundWork();
        server.stop();
    }

    /**
     * Background work still running (a speed test, a background re-login) would write this
     * server's host or device id into the next test's storage; also for other tests.
     */
    public static void drainBackgroundWork() throws InterruptedException {
        // getAllStackTraces gives a snapshot of live threads; each SpeedTestThread gets at most 10
        // s, and one still alive after that is not reported here.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MpayAppInstance.SpeedTestThread) {
                thread.join(10000);
            }
        }
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so countDown runs only
        // after every AsyncTask queued earlier has finished; the 10 s await turns a stuck task
        // into a failed assertion.
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        assertTrue("background work still running", drained.await(10, TimeUnit.SECONDS));
    }

    /** The game (re)started: a new Client and a new API on the same storage. */
    private void start() {
        // setup() takes the activity through create, start and resume; the previous Client is not
        // destroyed, only replaced.
        client = Robolectric.buildActivity(Client.class).setup().get();
        // Replaces api, so a restart inside a test is an MpayAppInstance reset followed by
        // start().
        api = new MpayOverseaApi(client, GAME, "secret", "key", MpayConfig.GameRegion.RegionSG, MpayConfig.GameLanguage.EN);
    }

    /** Idles the main looper until the condition holds (30 s at most, for a busy machine); also for other tests. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms; the final assertTrue re-evaluates the condition, so one that turns
        // true just at the deadline still passes.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * The newest start, taken from both of Robolectric's started lists (newest first) once it is in
     * both: each start goes to the intent list, then to the for-result list (code -1 for a plain
     * start). One left in either list would later be taken for another start (the Google picker,
     * started off the main thread, is there late); also for other tests.
     */
    public static ShadowActivity.IntentForResult takeStarted(Activity from) throws Exception {
        // The heads of both lists must carry the very same Intent object (identity, not equals),
        // so a start recorded in only one list so far is never taken half-way.
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null
                && shadowOf(from).peekNextStartedActivityForResult().intent == shadowOf(from).peekNextStartedActivity());
        // The plain entry is dropped and the for-result entry returned, since only that one holds
        // both the intent and the requestCode.
        shadowOf(from).getNextStartedActivity();
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** Runs the SDK screen the activity has started (Robolectric doesn't start it by itself). */
    static Activity nextScreen(Activity from) throws Exception {
        // setup() runs the screen's own create through resume, so whatever it does on start, such
        // as starting the next screen, happens here.
        return Robolectric.buildActivity(MpayActivity.class, takeStarted(from).intent).setup().get();
    }

    /** The stand-in Google sign-in screen answers the activity's request for a result. */
    private void answerSignIn(Activity host) throws Exception {
        ShadowActivity.IntentForResult request = takeStarted(host);
        // Only create() is run; the result code and intent read next are whatever the screen set
        // during it.
        Activity screen = Robolectric.buildActivity(GoogleSignInActivity.class, request.intent).create().get();
        // to the request's own code
        shadowOf(host).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private Heard login() throws Exception {
        Heard heard = new Heard();
        // login returns at once, and results arrive later on the Heard, so callers must poll with
        // waitFor.
        api.login(heard);
        return heard;
    }

    /** Nothing stored, no Google account: the Google query falls back to a new guest. */
    private User newGuest() throws Exception {
        Heard heard = login();
        // The Client first starts the SDK screen for the Google query, and that screen starts the
        // sign-in screen answered next.
        Activity google = nextScreen(client);
        answerSignIn(google);
        // With no account the sign-in answer makes the Google screen start the guest screen, which
        // is then run.
        Activity guest = nextScreen(google);
        waitFor(heard::any);
        // The guest screen finishes itself once the login is handed back.
        assertTrue(guest.isFinishing());
        // The message carries the failure code, the logout flag and the server's request log, so a
        // failed run shows where the flow stopped.
        assertNotNull("failure " + heard.failure + ", logout " + heard.loggedOut + ", " + server.requests, heard.user);
        return heard.user;
    }

    LoginRecord stored() {
        // Reads the store under GAME through a new Storage, the same place the SDK saves its login
        // record.
        return new Storage(client, GAME).loginRecordStore().getLoginRecord();
    }

    @Test
    public void newUserLogsInAsGuestThenByTokenAfterARestart() throws Exception {
        User guest = newGuest();
        // The first login also asks the server for its version.
        assertTrue(server.requests.contains("GET /version"));
        LoginRecord record = stored();
        assertEquals(LoginType.GUEST, record.currentType);
        assertEquals(guest.uid, record.accountName);
        // For a guest the token handed to the game is the value saved in the record's email field.
        assertEquals(record.email, guest.token);
        // The device id given to the game is the userId saved in the device info store.
        assertEquals(new Storage(client, GAME).deviceInfoStore().getDeviceInfo().userId, guest.deviceId);

        // The game starts again: same storage, a new activity; the SDK logs the same user in by token.
        MpayAppInstance.getInstance().reset();
        start();
        Heard heard = login();
        waitFor(heard::any);
        assertEquals(guest.uid, heard.user.uid);
        // Exactly one token login request: the stored record is used and no Google screen is
        // started.
        assertEquals(1, Collections.frequency(server.requests, "POST /api/users/login/v2/sdk_token"));
        // then the background re-login of the stored guest
        waitFor(() -> Collections.frequency(server.requests, "POST /api/users/login/guest") == 2);
        // The stored access token must differ from the one saved before the restart, showing that
        // the background re-login saved its new token.
        waitFor(() -> stored().accessToken != null && !stored().accessToken.equals(record.accessToken));
    }

    @Test
    public void configIsFetchedOnceAndKeptAndARepeatWithinTwoSecondsIsRefused() throws Exception {
        newGuest();
        // A second login right after the first is refused with 1005, and no waitFor is needed
        // because the failure is reported before login returns.
        Heard repeat = login();
        assertEquals(Integer.valueOf(1005), repeat.failure);

        // idleFor moves the main looper's clock 3 s ahead, past the two-second window, without any
        // real sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Heard again = login();
        waitFor(again::any);
        assertNotNull(again.user);
        // Three login calls in all, yet the game config was requested only once.
        assertEquals(1, Collections.frequency(server.requests, "GET /api/games/config"));
    }

    @Test
    public void googleAccountLogsInWithItsServerAuthCode() throws Exception {
        // With a device account the sign-in is answered with its server auth code, so the test
        // runs the Google screen without answerSignIn.
        GoogleSignInAccount.setDeviceAccount(new GoogleSignInAccount("code-7"));
        Heard heard = login();
        nextScreen(client);
        waitFor(heard::any);
        assertNotNull(heard.user);
        assertEquals(LoginType.GOOGLE, stored().currentType);
        // The auth code is saved in the record's extra field.
        assertEquals("code-7", stored().extra);
    }

    @Test
    public void googleScreenGoneWhileThePickerIsOpenEndsItsWaitAsACancel() throws Exception {
        Heard heard = login();
        // The controller is kept so this screen's lifecycle can be driven to destroy below.
        ActivityController<MpayActivity> google = Robolectric.buildActivity(MpayActivity.class, takeStarted(client).intent).setup();
        takeStarted(google.get()); // the picker, which never answers
        // The screen is destroyed while the picker request is still open.
        google.pause().stop().destroy();
        // Lets the work the destroy set off finish before the next started screen is read.
        drainBackgroundWork();
        // as when the picker is cancelled: the Google query falls back to a new guest
        nextScreen(google.get());
        waitFor(heard::any);
        assertNotNull(heard.user);
    }

    @Test
    public void storedGuestWithoutTokenLogsInAgainAsThatGuest() throws Exception {
        User guest = newGuest();
        LoginRecord record = stored();
        // The cleared record is saved back, so the next login finds a stored guest with no token
        // to log in with.
        record.clearCredentials();
        new Storage(client, GAME).loginRecordStore().saveLoginRecord(record);

        // Past the two-second window that would refuse this login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Heard heard = login();
        nextScreen(client);
        // the config's load_user_confirm text is asked first
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(heard::any);
        // The same uid as before: the stored guest was logged in again rather than a new guest
        // made.
        assertEquals(guest.uid, heard.user.uid);
    }

    @Test
    public void cancellingTheGuestScreenGivesOnFailure() throws Exception {
        newGuest();
        LoginRecord record = stored();
        record.clearCredentials();
        new Storage(client, GAME).loginRecordStore().saveLoginRecord(record);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Heard heard = login();
        Activity guestScreen = nextScreen(client);
        // Backing out of the guest screen.
        guestScreen.onBackPressed();
        // Code 1000 is reported before onBackPressed returns, so no waitFor is needed here.
        assertEquals(Integer.valueOf(1000), heard.failure);
        assertTrue(guestScreen.isFinishing());
    }

    @Test
    public void storedTokenTheServerRefusesEndsInLogout() throws Exception {
        newGuest();
        LoginRecord record = stored();
        // The token is replaced with one the server refuses and saved.
        record.accessToken = "stale";
        new Storage(client, GAME).loginRecordStore().saveLoginRecord(record);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Heard heard = login();
        waitFor(heard::any);
        assertTrue(heard.loggedOut);
        // On logout the stored token is also cleared.
        assertNull(stored().accessToken);
    }

    @Test
    public void initSendsPendingReceiptsToTheChosenHost() throws Exception {
        newGuest();
        // Waits until a host has been chosen and saved, which happens in the background after the
        // first login.
        waitFor(() -> new Storage(client, GAME).getHostStore().getCurrentHost() != null);
        HashMap<String, String> receipt = new HashMap<>();
        receipt.put("order_id", "o1");
        receipt.put("uid", stored().accountName);
        new Storage(client, GAME).getReceiptStorage().save(receipt);

        // An unreachable host is set; building the API again in start() sets currentHost back to
        // the saved host, as the next assert shows.
        AppConfig.currentHost = "http://127.0.0.1:1";
        start();
        assertEquals(server.url(), AppConfig.currentHost);
        // The saved receipt is sent during init alone, without any login call.
        waitFor(() -> server.orders.size() == 1);
        assertEquals("o1", server.orders.get(0).getString("order_id"));
    }

    @Test
    public void receiptAndRoleReachTheServerAndARoleIsUploadedOnce() throws Exception {
        User guest = newGuest();
        HashMap<String, String> receipt = new HashMap<>();
        receipt.put("order_id", "o2");
        // setReceiptInfo returns true at once; the upload happens afterwards, hence the wait.
        assertTrue(api.setReceiptInfo(guest.uid, receipt));
        waitFor(() -> server.orders.size() == 1);
        // The uid argument reaches the server as the order's user_id.
        assertEquals(guest.uid, server.orders.get(0).getString("user_id"));

        HashMap<String, String> role = new HashMap<>();
        role.put("role_id", "r1");
        role.put("level", "3");
        api.syncRoleInfo(guest.uid, role);
        waitFor(() -> server.roles.size() == 1);
        // The same role is synced again after the first upload has arrived.
        api.syncRoleInfo(guest.uid, role);
        // Draining and idling lets any second upload go out, so the count below can show there was
        // none.
        drainBackgroundWork();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Collections.frequency(server.requests, "POST /api/users/roles"));
    }
}

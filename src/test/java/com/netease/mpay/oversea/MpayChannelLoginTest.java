/*
 * Runs the channel logins and binds from Client against an AccountServer, choosing each sign-in's
 * account through static deviceAccount fields on the SDK classes. Robolectric does not start
 * activities by itself, so open() builds the next started screen and keeps its request code, and
 * back() returns that screen's result to its parent. Each test first creates a guest, then works
 * through the switch screen, the bind center or a restart. The helpers wait on the Heard listener,
 * and they advance the clock three seconds between API calls to get past the repeat-call guard.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.dmm.android.sdk.olgid.DmmOlgId;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Facebook, Twitter and DMM logins and binds from Client, with the sign-in stand-ins, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MpayChannelLoginTest {
    private static final String GAME = "g1";
    private AccountServer server;
    private Client client;
    private MpayOverseaApi api;
    /** The request code each screen was started for a result with. */
    private final Map<Activity, Integer> requests = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = MpayOverseaApiTest.startServer();
        // These static accounts and sessions outlive a test in the same JVM, so each is cleared
        // first; otherwise one test's signed-in account would answer the next test's sign-in.
        LoginManager.deviceAccount = null;
        AccessToken.setCurrentAccessToken(null);
        TwitterAuthClient.deviceAccount = null;
        DmmOlgId.deviceAccount = null;
        DmmOlgId.getInstance().logout();
        TwitterCore.getInstance().getSessionManager().setActiveSession(null);
        // Rebinding questions stay off unless a test turns them on; tearDown turns them off again
        // for the next test.
        AppConfig.accountRebindEnabled = false;
        // Clears the SDK's app-wide instance, so no login state from an earlier test's Client is
        // reused.
        MpayAppInstance.getInstance().reset();
        // External storage is reported as mounted and the write permission is granted, so code
        // that needs shared storage does not take its unavailable path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        client = Robolectric.buildActivity(Client.class).setup().get();
        api = new MpayOverseaApi(client, GAME, "secret", "key", MpayConfig.GameRegion.RegionSG, MpayConfig.GameLanguage.EN);
    }

    @After
    public void tearDown() throws InterruptedException {
        AppConfig.accountRebindEnabled = false;
        // Pending background tasks finish before the server stops, so none reaches a stopped
        // server during the next test.
        MpayOverseaApiTest.drainBackgroundWork();
        server.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        MpayOverseaApiTest.waitFor(condition);
    }

    /** Runs the screen that `from` started next (Robolectric doesn't start it by itself). */
    private Activity open(Activity from) throws Exception {
        ShadowActivity.IntentForResult forResult = MpayOverseaApiTest.takeStarted(from);
        Intent intent = forResult.intent;
        // The screen's class is taken from the intent's component, so open works for any of the
        // SDK's activities and for the SDK classes' sign-in screens.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity child = Robolectric.buildActivity(screen, intent).setup().get();
        requests.put(child, forResult.requestCode);
        return child;
    }

    /** The screen `from` started for a result has finished: `from` gets its result. */
    private void back(Activity from, Activity child) throws Exception {
        waitFor(child::isFinishing);
        // Results go to the request code the child was started with, which the parent's
        // onActivityResult uses to tell its children apart.
        shadowOf(from).callOnActivityResult(requests.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The sign-in stand-in's screen that `host` opened answers it. */
    private void signIn(Activity host) throws Exception {
        back(host, open(host));
    }

    private void press(int button) throws Exception {
        // a question, not a loading dialog
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The reference is cleared before clicking, so a later press waits for a new dialog
        // instead of clicking this one again.
        ShadowAlertDialog.reset();
        dialog.getButton(button).performClick();
    }

    private MpayOverseaApiTest.Heard newGuest() throws Exception {
        MpayOverseaApiTest.Heard heard = new MpayOverseaApiTest.Heard();
        api.login(heard);
        // The login screen first opens its sign-in screen, whose answer is returned to it. The
        // screen it starts next then completes the guest login.
        Activity google = open(client);
        signIn(google);
        open(google);
        waitFor(heard::any);
        assertNotNull(heard.user);
        // The three-second advance gets the next API call past the repeat-call guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return heard;
    }

    private LoginRecord stored() {
        return new Storage(client, GAME).loginRecordStore().getLoginRecord();
    }

    /** Opens the switch screen over the stored guest and taps the channel with that label. */
    private Activity switchTo(MpayOverseaApiTest.Heard heard, int label) throws Exception {
        api.presentAccountSwitch(heard);
        Activity switchScreen = open(client);
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive press answers the stored guest's warning, which leaves the switch screen
        // open for the channel tap.
        itemOf(switchScreen.findViewById(R.id.netease_mpay_oversea__login_channel_list), label)
                .findViewById(R.id.netease_mpay_oversea__login_icon).performClick();
        return switchScreen;
    }

    /** The grid's item that shows the label, null when none does. */
    private View itemOf(GridView grid, int label) throws Exception {
        waitFor(() -> grid.getAdapter() != null);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            // Each item is a fresh view from the adapter; the label is looked up as the resource
            // string, so the match follows the app's language.
            if (shows(item, client.getString(label))) {
                return item;
            }
        }
        return null;
    }

    private static boolean shows(View item, String text) {
        ArrayList<View> found = new ArrayList<>();
        item.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first view carrying the text counts, and it must be VISIBLE; a label that is
        // present but hidden counts as not shown, which is how bound and unbound states are
        // checked.
        return !found.isEmpty() && found.get(0).getVisibility() == View.VISIBLE;
    }

    /** Logs in through the channel from the switch screen; the channel's sign-in stand-in answers. */
    private MpayOverseaApiTest.Heard switchLogin(int label) throws Exception {
        MpayOverseaApiTest.Heard heard = new MpayOverseaApiTest.Heard();
        Activity switchScreen = switchTo(heard, label);
        Activity channel = open(switchScreen);
        signIn(channel);
        // The channel screen's result goes to the switch screen only after its own sign-in screen
        // has answered it.
        back(switchScreen, channel);
        waitFor(heard::any);
        return heard;
    }

    /** The channel's account logs in from the switch screen and is stored as that kind. */
    private User loggedInThrough(int label, LoginType type) throws Exception {
        User user = switchLogin(label).user;
        assertNotNull(user);
        assertEquals(type, stored().currentType);
        assertEquals(user.uid, stored().accountName);
        // The clock is moved past the repeat-call guard so the caller can call the API again at
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return user;
    }

    /** The game started again: a new Client and a new API on the same storage; it logs in. */
    private MpayOverseaApiTest.Heard restartAndLogIn() throws Exception {
        // Resetting the app instance and building a new Client and API makes the next login read
        // only what storage kept, as after a restart.
        MpayAppInstance.getInstance().reset();
        client = Robolectric.buildActivity(Client.class).setup().get();
        api = new MpayOverseaApi(client, GAME, "secret", "key", MpayConfig.GameRegion.RegionSG, MpayConfig.GameLanguage.EN);
        MpayOverseaApiTest.Heard heard = new MpayOverseaApiTest.Heard();
        api.login(heard);
        waitFor(heard::any);
        return heard;
    }

    private long requests(String request) {
        // server.requests records each request as its method and path, so the count is how many
        // times that endpoint was hit.
        return Collections.frequency(server.requests, request);
    }

    @Test
    public void facebookAccountLogsInFromTheSwitchScreen() throws Exception {
        newGuest();
        // deviceAccount is the account the sign-in screen returns, so the switch login signs in as
        // fb-user-1.
        LoginManager.deviceAccount = new AccessToken("fb-token", "fb-user-1");
        loggedInThrough(R.string.netease_mpay_oversea__facebook, LoginType.FACEBOOK);
    }

    @Test
    public void twitterAccountLogsInFromTheSwitchScreen() throws Exception {
        newGuest();
        TwitterAuthClient.deviceAccount = new TwitterSession(new TwitterAuthToken("tw-token", "tw-secret"), 7L, "tw-user");
        loggedInThrough(R.string.netease_mpay_oversea__twitter, LoginType.TWITTER);
    }

    @Test
    public void dmmAccountLogsInFromTheSwitchScreen() throws Exception {
        newGuest();
        DmmOlgId.deviceAccount = "olg-1";
        loggedInThrough(R.string.netease_mpay_oversea__dmm, LoginType.DMM);
    }

    @Test
    public void facebookAccountBoundToTheGuestShowsBoundInTheBindCenter() throws Exception {
        User guest = newGuest().user;
        LoginManager.deviceAccount = new AccessToken("fb-token", "fb-user-1");
        MpayOverseaApiTest.Heard heard = new MpayOverseaApiTest.Heard();
        api.openBindCenter(heard);
        Activity bindCenter = open(client);
        itemOf(bindCenter.findViewById(R.id.netease_mpay_oversea__bind_channel_list), R.string.netease_mpay_oversea__facebook).performClick();
        Activity facebook = open(bindCenter);
        signIn(facebook);
        back(bindCenter, facebook);
        waitFor(heard::any);
        assertEquals(guest.uid, heard.user.uid);
        // After the bind the same user has two bound login types, the guest's and the new
        // channel's.
        assertEquals(2, heard.user.boundTypes.length);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        api.openBindCenter(new MpayOverseaApiTest.Heard());
        Activity again = open(client);
        View row = itemOf(again.findViewById(R.id.netease_mpay_oversea__bind_channel_list), R.string.netease_mpay_oversea__facebook);
        // bound, with its Facebook name; the config lets it be unbound
        assertTrue(shows(row, client.getString(R.string.netease_mpay_oversea__go_unbind)));
        assertTrue(shows(row, "fb-user-1"));
    }

    @Test
    public void storedTwitterAccountIsLoggedInAgainInTheBackground() throws Exception {
        newGuest();
        TwitterAuthClient.deviceAccount = new TwitterSession(new TwitterAuthToken("tw-token", "tw-secret"), 7L, "tw-user");
        User user = loggedInThrough(R.string.netease_mpay_oversea__twitter, LoginType.TWITTER);

        assertEquals(user.uid, restartAndLogIn().user.uid);
        // The restart logs in once with the stored token through sdk_token. The channel's login
        // endpoint is posted a second time by the re-login in the background, the first post being
        // the switch login.
        assertEquals(1, requests("POST /api/users/login/v2/sdk_token"));
        waitFor(() -> requests("POST /api/users/login/v2/twitter") == 2);
        MpayOverseaApiTest.drainBackgroundWork();
        ShadowLooper.idleMainLooper();
        assertTrue(stored().autoLogin);
        // the token the re-login stored is the one the server now takes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(user.uid, restartAndLogIn().user.uid);
        // The second restart also logs in through sdk_token, which works only if the token stored
        // by the background re-login is accepted.
        assertEquals(2, requests("POST /api/users/login/v2/sdk_token"));
    }

    @Test
    public void reLoginOfAnAccountTheDeviceNoLongerSignsInTurnsAutoLoginOff() throws Exception {
        newGuest();
        LoginManager.deviceAccount = new AccessToken("fb-token", "fb-user-1");
        User user = loggedInThrough(R.string.netease_mpay_oversea__facebook, LoginType.FACEBOOK);
        // the device's Facebook session is now another person's
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-2", "fb-user-2"));

        assertEquals(user.uid, restartAndLogIn().user.uid);
        // The background re-login sees a different account signed in on the device and turns
        // auto-login off, but keeps the stored account.
        waitFor(() -> !stored().autoLogin);
        assertEquals(user.uid, stored().accountName);
    }

    @Test
    public void anotherFacebookAccountThanTheStoredOneAsksBeforeSwitching() throws Exception {
        // Turning rebinding on makes logging in with a channel account other than the stored one
        // ask first.
        AppConfig.accountRebindEnabled = true;
        newGuest();
        LoginManager.deviceAccount = new AccessToken("fb-token", "fb-user-1");
        User first = loggedInThrough(R.string.netease_mpay_oversea__facebook, LoginType.FACEBOOK);
        LoginRecord record = stored();
        // With its credentials cleared, the stored channel account cannot log in silently, so the
        // login goes through the sign-in screen and its questions.
        record.clearCredentials();
        new Storage(client, GAME).loginRecordStore().saveLoginRecord(record);

        LoginManager.deviceAccount = new AccessToken("fb-token-2", "fb-user-2");
        MpayOverseaApiTest.Heard heard = new MpayOverseaApiTest.Heard();
        api.login(heard);
        signIn(open(client));
        // asked whether to sign in again with the stored account: no, keep the new one; then confirm
        press(DialogInterface.BUTTON_NEGATIVE);
        // Declining the first question reports nothing and keeps the stored record; only the
        // second confirmation logs in the new account.
        assertFalse(heard.any());
        assertEquals(first.uid, stored().accountName);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(heard::any);
        assertNotEquals(first.uid, heard.user.uid);
        assertEquals(heard.user.uid, stored().accountName);
    }

    @Test
    public void cancelledTwitterSignInGivesOnFailure() throws Exception {
        newGuest();
        MpayOverseaApiTest.Heard heard = switchLogin(R.string.netease_mpay_oversea__twitter);
        // The sign-in screen answers with no account, since deviceAccount is null, and the cancel
        // reaches the game as failure 1000; the stored login stays the guest.
        assertEquals(Integer.valueOf(1000), heard.failure);
        assertEquals(LoginType.GUEST, stored().currentType);
    }

    @Test
    public void loginScreenStartedWithoutItsDataClosesAsCancelled() throws Exception {
        for (String screen : new String[]{"FACEBOOK_LOGIN", "DMM_LOGIN"}) {
            Intent intent = new Intent(client, MpayActivity.class).putExtra("handler", screen);
            Activity login = Robolectric.buildActivity(MpayActivity.class, intent).setup().get();
            // A login screen with only its handler extra and none of its data must finish at once
            // with RESULT_CANCELED.
            assertTrue(screen, login.isFinishing());
            assertEquals(screen, Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        }
    }

    @Test
    public void channelWhoseSdkCannotRunIsLeftOutOfTheGridsAndItsLoginFailsWithItsText() throws Exception {
        newGuest();
        TwitterAuthClient.deviceAccount = new TwitterSession(new TwitterAuthToken("tw-token", "tw-secret"), 7L, "tw-user");
        loggedInThrough(R.string.netease_mpay_oversea__twitter, LoginType.TWITTER);
        // Twitter Kit is there, but the app's Twitter key isn't in the manifest
        shadowOf(client.getPackageManager()).getInternalMutablePackageInfo(client.getPackageName())
                .applicationInfo.metaData.remove("com.netease.mpay.oversea.twitter.KEY");
        api.presentAccountSwitch(new MpayOverseaApiTest.Heard());
        GridView channels = open(client).findViewById(R.id.netease_mpay_oversea__login_channel_list);
        assertNotNull(itemOf(channels, R.string.netease_mpay_oversea__facebook));
        // With the key gone the channel's row is left out of both grids, while channels whose SDK
        // can run are still listed.
        assertNull(itemOf(channels, R.string.netease_mpay_oversea__twitter));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        api.openBindCenter(new MpayOverseaApiTest.Heard());
        GridView bindChannels = open(client).findViewById(R.id.netease_mpay_oversea__bind_channel_list);
        assertNotNull(itemOf(bindChannels, R.string.netease_mpay_oversea__dmm));
        assertNull(itemOf(bindChannels, R.string.netease_mpay_oversea__twitter));

        // the stored Twitter account lost its token: its login can't run, and says so for Twitter
        LoginRecord record = stored();
        record.clearCredentials();
        // The record keeps its channel type but loses its token, so the next login must sign in
        // through that channel, which cannot run.
        new Storage(client, GAME).loginRecordStore().saveLoginRecord(record);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String[] reason = new String[1];
        // The override keeps the failure message, which the plain Heard does not store, so its
        // prefix can be checked.
        MpayOverseaApiTest.Heard heard = new MpayOverseaApiTest.Heard() {
            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                reason[0] = msg;
            }
        };
        api.login(heard);
        open(client);
        waitFor(heard::any);
        assertEquals(Integer.valueOf(1000), heard.failure);
        // The reason starts with the channel's connect-error string, followed by any further text
        // the SDK appends.
        assertTrue(reason[0], reason[0].startsWith(client.getString(R.string.netease_mpay_oversea__login_twitter_connect_err)));
    }
}

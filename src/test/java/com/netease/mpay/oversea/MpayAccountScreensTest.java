/*
 * Drives the account screens end to end by reusing MpayOverseaApiTest's server, client and API
 * through one shared instance. Each test first logs in a guest through GuestLoginTask, then opens
 * a screen with the API and runs it with nextScreen. Where a page would run script, the helpers
 * post to the AccountServer endpoints and invoke bridge methods by reflection with the answers. A
 * finished child screen's result is delivered to its parent with returnResult. Between API calls,
 * later() advances the clock past the repeat-call guard.
 */
package com.netease.mpay.oversea;

import static com.netease.mpay.oversea.MpayOverseaApiTest.nextScreen;
import static com.netease.mpay.oversea.MpayOverseaApiTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayOverseaApiTest.Heard;
import com.netease.mpay.oversea.server.AccountServer;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.AbstractLoginTask;
import com.netease.mpay.oversea.task.GuestLoginTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.handlers.MpayActivity;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The account screens (user center, switch, bind center, web pages) run from Client against the
 * account server stand-in. A WebView runs no JavaScript here: the tests do what the stand-in's
 * page scripts do (call the page's endpoints, then the SDK's bridge methods with the answers).
 */
@RunWith(RobolectricTestRunner.class)
public class MpayAccountScreensTest {
    /**
     * Owns the server, the Client activity, the API object and the stored-record lookup; setUp and
     * tearDown only forward to it, so these tests start and stop exactly as MpayOverseaApiTest's
     * do.
     */
    private final MpayOverseaApiTest game = new MpayOverseaApiTest();

    @Before
    public void setUp() throws Exception {
        game.setUp();
    }

    @After
    public void tearDown() throws InterruptedException {
        game.tearDown();
    }

    /** Past the SDK's two-second guard against repeated calls. */
    private static void later() {
        // Advances the paused main looper's clock by three seconds, one more than the guard, so
        // the next API call is not dropped as a repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Confirms the message the screen shows (not a loading spinner). */
    public static void confirmDialog() throws Exception {
        // Waits for the newest dialog to be a showing AlertDialog that is not a ProgressDialog; a
        // progress spinner is also an AlertDialog subclass, and clicking its positive button would
        // fail.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work on the main thread, so whatever the confirmation starts has
        // begun before the caller continues.
        ShadowLooper.idleMainLooper();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The grid's cells once the screen has filled it. */
    private static List<View> cells(Activity screen, int gridId) throws Exception {
        GridView grid = screen.findViewById(gridId);
        // The screen fills the grid asynchronously, so the adapter is null until its data arrives.
        waitFor(() -> grid.getAdapter() != null);
        ListAdapter adapter = grid.getAdapter();
        List<View> cells = new ArrayList<View>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the convert view makes the adapter build a fresh view for every
            // position, with its click listeners bound. Clicking these views therefore acts like
            // tapping the grid's cells, even though none of them is attached to the grid.
            cells.add(adapter.getView(i, null, grid));
        }
        return cells;
    }

    private static View cell(List<View> cells, int nameId, String name) {
        for (View cell : cells) {
            if (name.equals(text(cell, nameId))) {
                return cell;
            }
        }
        // Fails the test with the missing name rather than returning null, so callers can chain
        // findViewById on the result.
        throw new AssertionError("no " + name);
    }

    private static View steamRow(Activity bindCenter) throws Exception {
        return cell(cells(bindCenter, R.id.netease_mpay_oversea__bind_channel_list), R.id.netease_mpay_oversea__bind_channel_name, "Steam");
    }

    /** The child screen ended: its result goes back to the screen that started it. */
    private static void returnResult(Activity parent, Activity child) throws Exception {
        waitFor(child::isFinishing);
        // Robolectric does not deliver a finished activity's result by itself; this hands the
        // child's own intent, result code and result intent to the parent's onActivityResult.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static WebView webView(Activity screen) {
        return screen.findViewById(R.id.netease_mpay_oversea__webview);
    }

    /** What the page's script calls on NMOJSBridgeNative. */
    public static void bridge(Activity screen, String method, Object... args) throws Exception {
        // The page screen registers its bridge object under NMOJSBridgeNative; this fetches that
        // registered instance.
        Object bridge = shadowOf(webView(screen)).getJavascriptInterface("NMOJSBridgeNative");
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                // Every public method with that name is invoked. The arguments must match its
                // parameter types exactly, so onError is passed an int code and a String, and an
                // overload with another arity would throw from invoke.
                m.invoke(bridge, args);
            }
        }
    }

    /** The page's own query, which its form sends on to the page's endpoints. */
    public static String pageQuery(Activity screen) {
        return Uri.parse(shadowOf(webView(screen)).getLastLoadedUrl()).getEncodedQuery();
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // Reads the error stream for codes of 400 and above, so the JSON error bodies the server
        // returns can still be parsed (pageErrorsMapToLogoutConflictAndCancel relies on the code
        // and reason fields).
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1 at the end of the stream; the bytes are
        // decoded as UTF-8 only once all have arrived.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String get(String url) throws Exception {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    /** A page's form or script posting to the stand-in. */
    private JSONObject post(String path, String body) throws Exception {
        return post(game.server, path, body);
    }

    public static JSONObject post(AccountServer server, String path, String body) throws Exception {
        // Setting doOutput makes the connection a POST, and the body is sent form-encoded as
        // given, so callers build it from the page query plus their own fields. The reply must be
        // a JSON object or the JSONObject constructor throws.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body.getBytes("UTF-8"));
        }
        return new JSONObject(read(connection));
    }

    /**
     * A guest logged in on this device, by the SDK's own guest login task (the screens under test
     * start from a logged-in guest); its user id.
     */
    private String guest() throws Exception {
        // A one-element array is used because the anonymous listener cannot assign a local;
        // onError leaves it false, so a failed guest login shows up only as waitFor not being
        // satisfied.
        boolean[] done = {false};
        new GuestLoginTask(game.client, "g1", null, false, new AbstractLoginTask.ResultListener() {
            public void onError(ServerApiCallback.ErrCode errCode, ApiError error) {
            }

            public void onSuccess(String accountId, ProviderInfoResponse response, boolean flag) {
                done[0] = true;
            }
        }).execute();
        waitFor(() -> done[0]);
        // The guest's user id is read back from the stored login record, not from the listener, so
        // it is the id the later screens will see.
        return game.stored().accountName;
    }

    private Activity openUserCenter(Heard heard) throws Exception {
        game.api.openUserCenter(heard);
        return nextScreen(game.client);
    }

    /** Opens the user center and taps the entry at that place. */
    private Activity openUserCenter(Heard heard, int entry) throws Exception {
        Activity center = openUserCenter(heard);
        // Entries are tapped by position in the server's list: 0 is Switch account, 1 New game, 2
        // Help, 3 Bind account and 4 Migrate code, as the first test asserts.
        cells(center, R.id.netease_mpay_oversea__user_center_entry_list).get(entry).performClick();
        return center;
    }

    private Activity openMigrateCodePage(Heard heard) throws Exception {
        // A preceding API call or guest login is within the repeat guard, so the clock is advanced
        // first.
        later();
        game.api.migrateCodeLogin(heard);
        Activity page = nextScreen(game.client);
        confirmDialog(); // the stored guest's switch warning
        return page;
    }

    @Test
    public void userCenterListsTheServersEntriesEachOpeningItsScreenAndBackCloses() throws Exception {
        guest();
        Heard heard = new Heard();
        Activity center = openUserCenter(heard);
        List<View> cells = cells(center, R.id.netease_mpay_oversea__user_center_entry_list);
        List<String> titles = new ArrayList<String>();
        for (View cell : cells) {
            titles.add(text(cell, R.id.netease_mpay_oversea__user_center_entry_title));
        }
        assertEquals(Arrays.asList("Switch account", "New game", "Help", "Bind account", "Migrate code"), titles);

        // One expected handler per entry, in grid order. New game starts no screen
        // (getNextStartedActivity gives null) and shows a question instead; each click consumes
        // its started intent, so entries do not see each other's.
        String[] screens = {"SELECT_SWITCH", null, "WEB_VIEW", "SELECT_BIND", "WEB_VIEW"};
        for (int i = 0; i < screens.length; i++) {
            cells.get(i).performClick();
            Intent started = shadowOf(center).getNextStartedActivity();
            assertEquals(screens[i], started == null ? null : started.getStringExtra("handler"));
        }
        // new game asks first
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        center.onBackPressed();
        // Back on the user center reports failure code 1000 to the game and closes the screen.
        assertEquals(Integer.valueOf(1000), heard.failure);
        assertTrue(center.isFinishing());
    }

    @Test
    public void newGameInTheUserCenterSwitchesToANewGuest() throws Exception {
        String first = guest();
        Heard heard = new Heard();
        Activity center = openUserCenter(heard, 1);
        confirmDialog(); // the guest's switch warning
        // Confirming the warning starts the quiet-login screen from the center; its result must be
        // returned to the center before the game hears the new user.
        Activity guest = nextScreen(center);
        returnResult(center, guest);

        assertNotEquals(first, heard.user.uid);
        assertEquals(heard.user.uid, game.stored().accountName);
        assertTrue(center.isFinishing());
    }

    @Test
    public void bindCenterListsBoundAccountsBindsSteamThroughItsPageAndUnbindsIt() throws Exception {
        String guest = guest();
        Heard bound = new Heard();
        game.api.openBindCenter(bound);
        Activity bindCenter = nextScreen(game.client);
        View steam = steamRow(bindCenter);
        // Before binding, the channel's username view is GONE, which is how an unbound row is told
        // apart.
        assertEquals(View.GONE, steam.findViewById(R.id.netease_mpay_oversea__bind_channel_username).getVisibility());

        steam.performClick();
        Activity page = nextScreen(bindCenter);
        // The page's form would post its own query with the chosen account id; the JSON reply is
        // passed to onUserLogin as a string, just as the page script would pass it.
        bridge(page, "onUserLogin", post("/steam/login", pageQuery(page) + "&steam_id=steam-b").toString());
        returnResult(bindCenter, page);
        assertEquals(guest, bound.user.uid);
        assertTrue(game.stored().loginTypes.contains(LoginType.STEAM));

        // The bind center was just used, so the clock is moved past the guard before opening it
        // again.
        later();
        game.api.openBindCenter(new Heard());
        Activity again = nextScreen(game.client);
        steam = steamRow(again);
        assertEquals("steam-b", text(steam, R.id.netease_mpay_oversea__bind_channel_username));
        assertEquals("Unbind", text(steam, R.id.netease_mpay_oversea__unbind_text));
        steam.performClick();
        confirmDialog();
        // The row is rebuilt from the adapter on each poll, because the old view does not change
        // when the grid is refilled after the unbind.
        waitFor(() -> steamRow(again).findViewById(R.id.netease_mpay_oversea__bind_channel_username).getVisibility() == View.GONE);
        assertTrue(game.server.requests.contains("POST /api/users/unbind"));
        assertFalse(game.stored().loginTypes.contains(LoginType.STEAM));
    }

    @Test
    public void bindCenterNeedsALoggedInUser() throws Exception {
        Heard heard = new Heard();
        game.api.openBindCenter(heard);
        confirmDialog();
        // With no stored login the bind center reports 1003 after its message is confirmed, and no
        // screen is started.
        assertEquals(Integer.valueOf(1003), heard.failure);
        assertEquals(null, shadowOf(game.client).getNextStartedActivity());
    }

    @Test
    public void steamLoginFromTheSwitchScreenAfterTheGuestWarning() throws Exception {
        guest();
        Heard heard = new Heard();
        game.api.presentAccountSwitch(heard);
        Activity switchScreen = nextScreen(game.client);
        confirmDialog(); // the guest's switch warning keeps the screen open
        View steam = cell(cells(switchScreen, R.id.netease_mpay_oversea__login_channel_list),
                R.id.netease_mpay_oversea__login_channel_name, "Steam");
        steam.findViewById(R.id.netease_mpay_oversea__login_icon).performClick();
        Activity page = nextScreen(switchScreen);
        // The switch screen opens the page with scene=switch_account in its query, which the
        // page's form forwards to the login endpoint.
        assertTrue(pageQuery(page).contains("scene=switch_account"));

        JSONObject reply = post("/steam/login", pageQuery(page) + "&steam_id=steam-7");
        bridge(page, "onUserLogin", reply.toString());
        returnResult(switchScreen, page);
        assertEquals(reply.getJSONObject("user").getString("id"), heard.user.uid);
        assertEquals(LoginType.STEAM, game.stored().currentType);
        assertTrue(switchScreen.isFinishing());
    }

    @Test
    public void migrateCodeLogsInTheAccountWhoseCodeItIs() throws Exception {
        String first = guest();
        LoginRecord record = game.stored();
        // A migrate code is requested for the first guest with that device's id and the guest's
        // token, before that login is cleared.
        String device = new Storage(game.client, "g1").deviceInfoStore().getDeviceInfo().userId;
        String code = post("/user_center/migrate_code", "device_id=" + device + "&user_id=" + first
                + "&token=" + record.accessToken).getString("migrate_code");
        // Clearing the stored login makes the next guest() create a different guest, so the code
        // must bring back an account that is not the current one.
        new Storage(game.client, "g1").loginRecordStore().clearLoginRecord();
        later();
        assertNotEquals(first, guest());

        Heard heard = new Heard();
        Activity page = openMigrateCodePage(heard);
        // The loaded page itself is fetched from the server to check that it carries the
        // migrate_code form field the test then fills in.
        assertTrue(get(shadowOf(webView(page)).getLastLoadedUrl()).contains("name=\"migrate_code\""));
        bridge(page, "onUserLogin", post("/user_center/migrate_code/login", pageQuery(page) + "&migrate_code=" + code).toString());
        confirmDialog(); // the transfer's success message
        assertEquals(first, heard.user.uid);
        assertEquals(first, game.stored().accountName);
    }

    @Test
    public void userCenterPageUsesTheBridgeAndLogsInFromThePage() throws Exception {
        String guest = guest();
        Heard heard = new Heard();
        Activity center = openUserCenter(heard, 4);
        Activity page = nextScreen(center);
        WebView web = webView(page);
        String query = pageQuery(page);
        String html = get(shadowOf(web).getLastLoadedUrl());
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(html);
        assertTrue(title.find());
        // Nothing loads the page in the WebView, so the title is read from the fetched HTML and
        // handed to the chrome client, which sets the screen's title bar.
        web.getWebChromeClient().onReceivedTitle(web, title.group(1));
        assertEquals("Migrate code", text(page.getWindow().getDecorView(), R.id.netease_mpay_oversea__title_bar_title));

        bridge(page, "getSDKToken");
        // The bridge answers getSDKToken by loading a javascript URL that calls setSdkToken with
        // the token; the regex takes the token from that last loaded URL.
        Matcher token = Pattern.compile("setSdkToken\\(\"(.*)\"\\)").matcher(shadowOf(web).getLastLoadedUrl());
        assertTrue(token.find());
        String code = post("/user_center/migrate_code", query + "&token=" + token.group(1)).getString("migrate_code");
        bridge(page, "saveToClipboard", code);
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // saveToClipboard answers the page by loading a setCopyStatus(true) call after the clip is
        // set.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("setCopyStatus(true)"));
        bridge(page, "toast", "Copied");
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        bridge(page, "alert", "Please fill in Migrate code");
        // The alert bridge method shows a native dialog with the page's text.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // a reply that is not a login (an array) leaves the page open
        bridge(page, "onUserLogin", "[]");
        assertEquals(null, heard.user);
        assertFalse(page.isFinishing());

        bridge(page, "onUserLogin", post("/user_center/migrate_code/login", query + "&migrate_code=" + code).toString());
        assertEquals(guest, heard.user.uid);
        // the page told the game itself: the user center stays, and the game hears nothing more
        returnResult(center, page);
        assertEquals(null, heard.failure);
        assertFalse(center.isFinishing());
    }

    @Test
    public void pageErrorsMapToLogoutConflictAndCancel() throws Exception {
        guest();
        // cancel: the migrate-code page with a code no account has
        Heard cancelled = new Heard();
        Activity page = openMigrateCodePage(cancelled);
        JSONObject error = post("/user_center/migrate_code/login", pageQuery(page) + "&migrate_code=NONE");
        // The server's error code and reason go to the bridge's onError just as the page's script
        // would pass them; this code maps to cancel, which the game hears as failure 1000.
        bridge(page, "onError", error.getInt("code"), error.getString("reason"));
        assertEquals(Integer.valueOf(1000), cancelled.failure);

        // conflict: binding a Steam account that belongs to another user; confirming logs in a new
        // guest, and the game hears that login (a bind success leaves no user here)
        later();
        // onBindSuccess is overridden to do nothing, so binding.user can be set only by a login
        // callback; this proves the game heard the new guest's login and not a bind.
        Heard binding = new Heard() {
            public void onBindSuccess(User user) {
            }
        };
        game.api.openBindCenter(binding);
        Activity bindCenter = nextScreen(game.client);
        steamRow(bindCenter).performClick();
        // The bind page is built by hand from the captured intent, keeping its request code, which
        // is needed later to deliver its result.
        ShadowActivity.IntentForResult steam = MpayOverseaApiTest.takeStarted(bindCenter);
        page = Robolectric.buildActivity(MpayActivity.class, steam.intent).setup().get();
        // Logging in steam-9 with only the page's device id makes that Steam account belong to
        // another user first; the page's own post for steam-9 then returns conflict code 1302.
        post("/steam/login", "device_id=" + Uri.parse(shadowOf(webView(page)).getLastLoadedUrl()).getQueryParameter("device_id")
                + "&steam_id=steam-9");
        error = post("/steam/login", pageQuery(page) + "&steam_id=steam-9");
        bridge(page, "onError", error.getInt("code"), error.getString("reason"));
        assertEquals(1302, error.getInt("code"));
        confirmDialog();
        Activity quietLogin = nextScreen(page);
        // Confirming the conflict starts a quiet login flagged create_new_guest, whose result goes
        // back to the page and then from the page to the bind center.
        assertTrue(quietLogin.getIntent().getBooleanExtra("create_new_guest", false));
        returnResult(page, quietLogin);
        // to the page's own request code (Robolectric takes the SDK's screens' intents for one)
        shadowOf(bindCenter).callOnActivityResult(steam.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // The game hears the newly created guest, which is now the stored account.
        assertEquals(game.stored().accountName, binding.user.uid);

        // logout: the user center's page with a token the server no longer takes
        LoginRecord record = game.stored();
        // The stored token is replaced with one the server never issued and saved, so the user
        // center page gets stale from getSDKToken and the server's error answer maps to a logout.
        record.accessToken = "stale";
        new Storage(game.client, "g1").loginRecordStore().saveLoginRecord(record);
        Heard loggedOut = new Heard();
        Activity center = openUserCenter(loggedOut, 4);
        page = nextScreen(center);
        String query = pageQuery(page);
        bridge(page, "getSDKToken");
        // Checks the bridge reads the token from storage on each call, not one held from login.
        assertTrue(shadowOf(webView(page)).getLastLoadedUrl().contains("setSdkToken(\"stale\")"));
        error = post("/user_center/migrate_code", query + "&token=stale");
        bridge(page, "onError", error.getInt("code"), error.getString("reason"));
        assertTrue(loggedOut.loggedOut);
    }
}

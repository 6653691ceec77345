/*
 * Runs the game's SDK manager end to end under Robolectric. setUp starts a local account server,
 * clears the static state that the Facebook, Twitter, Google games and native-engine classes keep
 * between tests, and builds Client. It then registers listeners that write every callback into the
 * shared heard map. Each test calls SdkMgr methods, plays the screens the SDK starts by building
 * activities from the captured intents and returning their results, and blocks in await until the
 * expected callback arrives. await removes the entry it reads, so a later await waits for a fresh
 * callback. tearDown drains background work before it stops the server.
 */
package com.netease.ntunisdk;

import static com.netease.mpay.oversea.MpayAccountScreensTest.bridge;
import static com.netease.mpay.oversea.MpayAccountScreensTest.confirmDialog;
import static com.netease.mpay.oversea.MpayAccountScreensTest.pageQuery;
import static com.netease.mpay.oversea.MpayAccountScreensTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.Quests;
import com.netease.mpay.oversea.MpayAppInstance;
import com.netease.mpay.oversea.MpayOverseaApiTest;
import com.netease.mpay.oversea.server.AccountServer;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.task.handlers.MpayActivity;
import com.netease.neox.NativeInterface;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnAchievementListener;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.OnLogoutDoneListener;
import com.netease.ntunisdk.base.OnOrderCheckListener;
import com.netease.ntunisdk.base.OnQueryFriendListener;
import com.netease.ntunisdk.base.OnQueryRankListener;
import com.netease.ntunisdk.base.OnShareListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.SkuDetailsInfo;
import com.netease.onmyoji.Client;
import com.netease.onmyoji.SocialNtsdk;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthActivity;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/** The UniSDK channels (U2-U8) and the game's share (G5), run from Client through SdkMgr.getInst() as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class UniSdkChannelsTest {
    /**
     * Local account server, new for each test; tests also post to it directly and read its roles
     * and orders maps.
     */
    private AccountServer server;
    private Client client;
    /**
     * The instance SdkMgr.getInst() returns once Client is set up; the game's calls go through it,
     * and the per-channel instances come from its loginSdkInstMap.
     */
    private SdkBase main;
    /** What the game's listeners heard, by name. */
    private final Map<String, Object> heard = new ConcurrentHashMap<String, Object>();

    @Before
    public void setUp() throws Exception {
        // Started before Client is built, and stopped in tearDown only after background work has
        // drained.
        server = MpayOverseaApiTest.startServer();
        // Robolectric runs every test in the same JVM, so the singleton and the static fields
        // below must be reset here or one test's accounts, sessions, quests, paid product and
        // native calls would leak into the next.
        MpayAppInstance.getInstance().reset();
        LoginManager.deviceAccount = null;
        AccessToken.setCurrentAccessToken(null);
        GraphRequest.clear();
        TwitterAuthClient.deviceAccount = null;
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        Quests.quests.clear();
        Quests.completed.clear();
        SdkGooglePlay.setPaid(null);
        NativeInterface.calls.clear();
        // Registers a package named com.facebook.katana with the shadow package manager before
        // Client is built, so a lookup of that package finds it as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app("com.facebook.katana"));
        // setup() runs create, start and resume, so Client has initialised the SDK manager by the
        // time getInst() is read on the next line.
        client = Robolectric.buildActivity(Client.class).setup().get();
        main = SdkMgr.getInst();
        // Listeners go on the fresh manager instance after each Client is built.
        listen();
    }

    @After
    public void tearDown() throws InterruptedException {
        MpayOverseaApiTest.drainBackgroundWork();
        server.stop();
    }

    /**
     * A minimal PackageInfo that has only its package name set, which is enough for
     * installPackage.
     */
    private static PackageInfo app(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }

    private void listen() {
        // Each listener stores one value under its own key, so a second callback with the same key
        // overwrites the first one until await removes it.
        main.setLoginListener(new OnLoginDoneListener() {
            public void loginDone(int code) {
                heard.put("login", code);
            }
        }, 1);
        main.setLogoutListener(new OnLogoutDoneListener() {
            public void logoutDone(int code) {
                heard.put("logout", code);
            }
        }, 1);
        main.setShareListener(new OnShareListener() {
            public void onShareFinished(boolean success) {
                heard.put("share", success);
            }
        }, 1);
        main.setOrderListener(new OnOrderCheckListener() {
            public void orderCheckDone(OrderInfo order) {
                // Stored as JSON text from OrderInfo.obj2Json, so tests can read fields such as
                // orderStatus and orderChannel from it.
                heard.put("order", OrderInfo.obj2Json(order).toString());
            }

            // Consume callbacks are ignored in this class.
            public void orderConsumeDone(OrderInfo order) {
            }
        }, 1);
        main.setQueryFriendListener(new OnQueryFriendListener() {
            public void queryFriendListFinished(List<AccountInfo> list) {
                heard.put("friends", entries(list));
            }

            public void queryFriendListInGameFinished(List<AccountInfo> list) {
                // For friends in game and for invitees, only the list size is recorded.
                heard.put("friendsInGame", list.size());
            }

            public void queryAvailablesInviteesFinished(List<AccountInfo> list) {
                heard.put("invitees", list.size());
            }
        }, 1);
        main.setQueryRankListener(new OnQueryRankListener() {
            public void queryRankFinished(List<AccountInfo> list) {
                heard.put("rank", entries(list));
            }

            public void updateRankFinished(boolean success) {
                heard.put("rankUpdated", success);
            }
        }, 1);
        main.setAchievementListener(new OnAchievementListener() {
            public void updateAchievementFinished(boolean success) {
                heard.put("achievement", success);
            }

            public void onQuestCompleted(String reward) {
                heard.put("quest", reward);
            }
        }, 1);
    }

    /** What the game reads of friend or rank entries: name, in game, score. */
    private static String entries(List<AccountInfo> list) {
        // Each entry becomes its nickname, then "+" if it is in game or "-" if not, then its rank
        // score, followed by a space. Two entries, one in game with score 0 and one not in game
        // with score 0, give "Bob+0 Cid-0". trim drops the last space, and an empty list gives "".
        StringBuilder read = new StringBuilder();
        for (AccountInfo entry : list) {
            read.append(entry.getNickname()).append(entry.isInGame() ? "+" : "-").append(entry.getRankScore()).append(' ');
        }
        return read.toString().trim();
    }

    private Object await(String name) throws Exception {
        // Polls until the listener has written the key, then removes the value, so the next await
        // for the same name blocks until a new callback arrives.
        waitFor(() -> heard.containsKey(name));
        return heard.remove(name);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        MpayOverseaApiTest.waitFor(condition);
    }

    /** The screen the activity started, as the intent it was started with. */
    private static Intent started(Activity from) throws Exception {
        // Only the intent of the next activity that was started from the given activity is kept;
        // the request code and options are dropped.
        return MpayOverseaApiTest.takeStarted(from).intent;
    }

    /** The stand-in SDK screen answers the activity's request; the answer goes back to the activity. */
    private static Activity answer(Activity host, Class<? extends Activity> screen) throws Exception {
        // The request is captured first, because the screen is built from the very intent that was
        // sent, so it sees the extras the host put in.
        ShadowActivity.IntentForResult request = MpayOverseaApiTest.takeStarted(host);
        Activity answered = Robolectric.buildActivity(screen, request.intent).create().get();
        // Delivers the screen's result code and data to the host's onActivityResult, as Android
        // would once the screen had finished.
        shadowOf(host).receiveResult(request.intent, shadowOf(answered).getResultCode(), shadowOf(answered).getResultIntent());
        return answered;
    }

    /** A new player with no Google account logs in through netease_global: the account SDK makes a guest. */
    private void guestLogin() throws Exception {
        // login starts an MpayActivity from Client, and that activity in turn starts the Google
        // sign-in screen.
        main.login();
        Activity google = Robolectric.buildActivity(MpayActivity.class, started(client)).setup().get();
        // The sign-in screen's answer goes back to the first MpayActivity, which then starts a
        // second MpayActivity. Setting that second one up finishes the guest login, and the code
        // then arrives through the login listener.
        answer(google, GoogleSignInActivity.class);
        Robolectric.buildActivity(MpayActivity.class, started(google)).setup();
    }

    private LoginRecord stored() {
        // Reads the login record that the account SDK saved for the app id held in the APPID
        // property.
        return new Storage(client, main.getPropStr("APPID")).loginRecordStore().getLoginRecord();
    }

    @Test
    public void neteaseGlobalLogsInWithUinAndSessionThenLogsOut() throws Exception {
        // The assertion depends on the iteration order of loginSdkInstMap, which here is
        // facebook_sdk, google, twitter.
        assertEquals(Arrays.asList("facebook_sdk", "google", "twitter"), Arrays.asList(main.loginSdkInstMap.keySet().toArray()));
        guestLogin();
        assertEquals(0, await("login"));
        LoginRecord record = stored();
        assertEquals(record.accountName, main.getLoginUid());
        // the account SDK keeps the token it hands the game in the record's email field
        assertEquals(record.email, main.getLoginSession());
        // The device id the game reads is the userId of the device info that the account SDK
        // stored.
        assertEquals(new Storage(client, main.getPropStr("APPID")).deviceInfoStore().getDeviceInfo().userId, main.getDeviceId());
        assertEquals("guest", main.getAuthTypeName());
        assertEquals(2, main.getAuthType());
        assertTrue(main.isBinded("guest"));

        main.logout();
        assertEquals(0, await("logout"));
        // After logout the uid is the empty string, not null.
        assertEquals("", main.getLoginUid());
    }

    /** The account SDK refuses a login repeated within two seconds: the game hears 10 and the user is gone. */
    @Test
    public void aRefusedLoginGivesCode10AndNoUser() throws Exception {
        guestLogin();
        assertEquals(0, await("login"));
        // The clock is not advanced, so this second login falls within the two-second window and
        // is refused.
        main.login();
        assertEquals(10, await("login"));
        assertEquals("", main.getLoginUid());
        // Besides the empty uid, the UIN property is left unset.
        assertNull(main.getPropStr("UIN"));
    }

    @Test
    public void bindCenterUserCenterAndSwitchOpenTheirScreensAndAMigrateCodeLogsInItsAccount() throws Exception {
        guestLogin();
        await("login");
        // Each of these three calls opens an MpayActivity whose "handler" extra names the screen
        // it shows.
        main.guestBind();
        assertEquals("SELECT_BIND", started(client).getStringExtra("handler"));
        main.openManager();
        assertEquals("USER_CENTER", started(client).getStringExtra("handler"));
        main.switchAccount();
        assertEquals("SELECT_SWITCH", started(client).getStringExtra("handler"));
        // Advances the main looper past the two-second window, so the login below is not refused
        // as a repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With MIGRATE_CODE_LOGIN set to 1, login opens the INHERIT_LOGIN screen instead of making
        // a guest.
        main.setPropInt("MIGRATE_CODE_LOGIN", 1);
        main.login();
        Intent inherit = started(client);
        assertEquals("INHERIT_LOGIN", inherit.getStringExtra("handler"));
        // the code of another account on this device logs that account in
        String device = main.getDeviceId();
        // A second guest is made on the server with the same device id, and that guest's own id
        // and token then get a migrate code for it.
        JSONObject other = post(server, "/api/users/login/guest", "device_id=" + device).getJSONObject("user");
        String code = post(server, "/user_center/migrate_code", "device_id=" + device + "&user_id=" + other.getString("id")
                + "&token=" + other.getString("token")).getString("migrate_code");
        Activity page = Robolectric.buildActivity(MpayActivity.class, inherit).setup().get();
        confirmDialog(); // the stored guest's switch warning
        // The page's query parameters, from pageQuery, go into the same request as the migrate
        // code; bridge then hands the server's reply to the page's onUserLogin handler.
        JSONObject reply = post(server, "/user_center/migrate_code/login", pageQuery(page) + "&migrate_code=" + code);
        bridge(page, "onUserLogin", reply.toString());
        confirmDialog(); // the transfer's success message
        assertEquals(0, await("login"));
        assertEquals(other.getString("id"), main.getPropStr("UIN"));
        assertEquals(reply.getJSONObject("user").getString("login_token"), main.getPropStr("SESSION"));
        // Switching to the other account keeps the same device id.
        assertEquals(device, main.getPropStr("DEVICE_ID"));
        assertEquals("2", main.getPropStr("BOUND_TYPES"));
    }

    @Test
    public void upLoadUserInfoSyncsTheRoleOfTheLoggedInUser() throws Exception {
        guestLogin();
        await("login");
        main.setPropStr("USERINFO_UID", "role-1");
        main.setPropStr("USERINFO_NAME", "Hero");
        main.setPropStr("USERINFO_GRADE", "7");
        main.upLoadUserInfo();
        // The server keys synced roles by "accountName/roleId".
        String key = stored().accountName + "/" + "role-1";
        // The upload runs in the background, so the test polls until the server has the role.
        waitFor(() -> server.roles.containsKey(key));
        JSONObject role = new JSONObject(server.roles.get(key));
        assertEquals("Hero", role.getString("nickname"));
        assertEquals("7", role.getString("grade"));
    }

    @Test
    public void aPaidGooglePlayOrderIsRoutedThereAndItsReceiptUploaded() throws Exception {
        guestLogin();
        await("login");
        main.setPropStr("USERINFO_UID", "role-1");
        // Sets the price details for gem100; the uploaded receipt's price of 0.99 comes from here.
        SdkGooglePlay.PRODUCTS.put("gem100", new SkuDetailsInfo("gem100", "0.99", "USD", "100 gems"));
        main.checkOrder(new OrderInfo("order-1", "gem100"));
        // Before any product is marked paid, the check reports status 3.
        assertEquals(3, new JSONObject((String) await("order")).getInt("orderStatus"));
        // Marks gem100 as paid, so the next check reports channel google_play with status 2 and
        // uploads a receipt.
        SdkGooglePlay.setPaid("gem100");
        main.checkOrder(new OrderInfo("order-2", "gem100"));
        JSONObject order = new JSONObject((String) await("order"));
        assertEquals("google_play", order.getString("orderChannel"));
        assertEquals(2, order.getInt("orderStatus"));
        // The receipt is uploaded in the background, so the test polls until the server has
        // recorded an order.
        waitFor(() -> !server.orders.isEmpty());
        JSONObject receipt = server.orders.get(0);
        assertEquals("order-2", receipt.getString("order_id"));
        assertEquals("0.99", receipt.getString("price"));
        assertEquals("role-1", receipt.getString("role_id"));
    }

    /** A Facebook user who plays, with one friend who plays and one who doesn't. */
    private SdkBase facebookLogin() throws Exception {
        // User 100 has full profile fields, while 101 and 102 have only names. Users 100 and 101
        // use the app, and 100 is friends with both, so 101 plays and 102 does not.
        GraphRequest.addUser("100", "name", "Ann", "email", "ann@example.com", "gender", "female", "birthday", "01/02/2000");
        GraphRequest.addUser("101", "name", "Bob");
        GraphRequest.addUser("102", "name", "Cid");
        GraphRequest.appUsers.addAll(Arrays.asList("100", "101"));
        GraphRequest.addFriends("100", "101");
        GraphRequest.addFriends("100", "102");
        // The account that the Facebook login returns, with token fb-token for user 100.
        LoginManager.deviceAccount = new AccessToken("fb-token", "100");
        SdkBase facebook = main.loginSdkInstMap.get("facebook_sdk");
        facebook.login();
        // The Facebook login screen answers back to Client, and only then does the login listener
        // hear 0.
        answer(client, FacebookActivity.class);
        assertEquals(0, await("login"));
        return facebook;
    }

    @Test
    public void facebookLoginThenLinkMessengerGameRequestAndLiveVideoSharesReportToTheGame() throws Exception {
        SdkBase facebook = facebookLogin();
        assertEquals("100", facebook.getLoginUid());
        assertEquals("fb-token", facebook.getLoginSession());
        // Name, email and Facebook uid from the graph profile are copied into the manager's
        // properties.
        assertEquals("Ann", main.getPropStr("USR_NAME"));
        assertEquals("ann@example.com", main.getPropStr("UEMAIL"));
        assertEquals("100", main.getPropStr("FB_UID"));

        ShareInfo link = new ShareInfo();
        link.setShareChannel(108);
        link.setType("TYPE_LINK");
        link.setLink("https://game.example/event");
        link.setTitle("Event");
        main.ntShare(link);
        // The link share waits for the Facebook screen's answer before it posts to user 100's
        // feed.
        answer(client, FacebookActivity.class);
        assertEquals(true, await("share"));
        assertEquals("https://game.example/event", GraphRequest.posts.get("100/feed").get(0).getString("link"));

        // The file is written under the external files directory, which the expected content URI
        // maps as external_files under the com.netease.onmyoji.fb.fileprovider authority.
        java.io.File image = new java.io.File(client.getExternalFilesDir(null), "shot.jpg");
        java.nio.file.Files.write(image.toPath(), new byte[]{1, 2, 3});
        ShareInfo messenger = new ShareInfo();
        messenger.setShareChannel(115);
        messenger.setType("TYPE_IMAGE");
        messenger.setImage(image.getPath());
        main.ntShare(messenger);
        // This share starts an intent aimed at package com.facebook.orca, which carries the image
        // as a content URI in EXTRA_STREAM rather than as a file path.
        Intent sent = started(client);
        assertEquals("com.facebook.orca", sent.getPackage());
        assertEquals("content://com.netease.onmyoji.fb.fileprovider/external_files/shot.jpg",
                String.valueOf(sent.getParcelableExtra(Intent.EXTRA_STREAM)));
        // Only RESULT_OK from that intent makes the share report true.
        shadowOf(client).receiveResult(sent, Activity.RESULT_OK, null);
        assertEquals(true, await("share"));

        ShareInfo request = new ShareInfo();
        request.setShareChannel(108);
        request.setType("TYPE_GAME_REQUEST");
        request.setText("Play with me");
        main.ntShare(request);
        answer(client, FacebookActivity.class);
        assertEquals(true, await("share"));
        assertEquals("Play with me", GraphRequest.posts.get("100/apprequests").get(0).getString("message"));

        ShareInfo live = new ShareInfo();
        live.setShareChannel(108);
        live.setType("TYPE_GET_RTMP");
        live.setTitle("Live");
        // No screen is answered for this share: it posts a live video at once, then exposes the
        // token and the posted stream_url as the FACEBOOK_TOKEN and FACEBOOK_STREAM_URL
        // properties.
        main.ntShare(live);
        assertEquals(true, await("share"));
        assertEquals("fb-token", main.getPropStr("FACEBOOK_TOKEN"));
        String stream = GraphRequest.posts.get("100/live_videos").get(0).getString("stream_url");
        assertEquals(stream, main.getPropStr("FACEBOOK_STREAM_URL"));
    }

    @Test
    public void facebookFriendsRankAndAchievementsComeFromTheGraph() throws Exception {
        facebookLogin();
        // User 101 gets a score of 50 in the graph; the friend list below still shows 0 for that
        // user.
        GraphRequest.scores.put("101", 50);
        main.queryFriendListInGame();
        // One friend plays (101) and one can be invited (102).
        assertEquals(1, await("friendsInGame"));
        main.queryAvailablesInvitees();
        assertEquals(1, await("invitees"));
        main.queryFriendList();
        assertEquals("Bob+0 Cid-0", await("friends"));
        // the graph answers with an error (the user is gone for a moment): an empty list
        JSONObject ann = GraphRequest.users.remove("100");
        main.queryFriendList();
        assertEquals("", await("friends"));
        GraphRequest.users.put("100", ann);
        // Called on the Facebook instance with an empty board name; the score 80.5 is stored as
        // the integer 80.
        main.loginSdkInstMap.get("facebook_sdk").updateRank("", 80.5);
        assertEquals(true, await("rankUpdated"));
        assertEquals(Integer.valueOf(80), GraphRequest.scores.get("100"));
        main.queryRank(null);
        // Only the users with scores are listed, 100 at 80 before 101 at 50, and both show "-" for
        // not in game.
        assertEquals("Ann-80 Bob-50", await("rank"));
        main.loginSdkInstMap.get("facebook_sdk").updateAchievement("https://game.example/ach/1", 1);
        assertEquals(true, await("achievement"));
        assertTrue(GraphRequest.achievements.get("100").contains("https://game.example/ach/1"));

        // The clip is written under internal files; its post carries it as a file URL.
        java.io.File clip = new java.io.File(client.getFilesDir(), "clip.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[]{1});
        ShareInfo video = new ShareInfo();
        video.setShareChannel(108);
        video.setType("TYPE_VIDEO");
        video.setVideoUrl(clip.getPath());
        main.ntShare(video);
        answer(client, FacebookActivity.class);
        assertEquals(true, await("share"));
        assertEquals("file://" + clip.getPath(), GraphRequest.posts.get("100/videos").get(0).getString("file_url"));
    }

    @Test
    public void googleLoginThenAchievementLeaderboardAndAQuestCompletedByAnEvent() throws Exception {
        // asked for before login: kept until the games API connects
        main.updateAchievement("ach-0", 0);
        // Runs the queued work so that the request made before login is pending when the games API
        // connects.
        shadowOf(Looper.getMainLooper()).idle();
        GoogleSignInAccount.setDeviceAccount(new GoogleSignInAccount("g-7", "Ann", "ann@example.com", "code-7"));
        main.loginSdkInstMap.get("google").login();
        assertEquals(0, await("login"));
        // The achievement asked for before login is unlocked once login succeeds, recorded under
        // the account id g-7.
        assertTrue(Achievements.unlocked.contains("g-7/ach-0"));
        assertEquals("g-7", main.getPropStr("UIN"));
        assertEquals("code-7", main.getPropStr("SESSION"));

        main.updateAchievement("ach-1", 0);
        assertEquals(true, await("achievement"));
        assertTrue(Achievements.unlocked.contains("g-7/ach-1"));
        main.loginSdkInstMap.get("google").updateRank("board-1", 12.9);
        assertEquals(true, await("rankUpdated"));
        // The score 12.9 is stored as the long 12.
        assertEquals(Long.valueOf(12), Leaderboards.scores.get("g-7/board-1"));
        main.displayLeaderboard("board-1");
        // Showing a leaderboard starts an intent with the leaderboard action.
        assertEquals(Leaderboards.ACTION_SHOW_LEADERBOARD, started(client).getAction());

        // A quest whose milestone on event-1 needs a count of 3 and carries the reward bytes
        // "gold".
        Quests.quests.add(new Quest("quest-1", new Milestone("m-1", "event-1", 3, "gold".getBytes("UTF-8"))));
        main.updateEvent("event-1", 2);
        // The increments 2 and 1 add up to 3 and reach the milestone; the reward is then given to
        // the game as the text "gold", and the milestone is claimed for g-7.
        main.updateEvent("event-1", 1);
        assertEquals("gold", await("quest"));
        assertTrue(Quests.claimed.contains("g-7/quest-1/m-1"));
    }

    /** No Google account: the user backs out of the sign-in screen, which returns no data, and the login fails. */
    @Test
    public void googleSignInBackedOutGivesCode10() throws Exception {
        // With no device account, the sign-in screen returns no data.
        GoogleSignInAccount.setDeviceAccount(null);
        main.loginSdkInstMap.get("google").login();
        answer(client, GoogleSignInActivity.class);
        assertEquals(10, await("login"));
    }

    @Test
    public void twitterLoginThenAShareThroughTheComposerReportsToTheGame() throws Exception {
        // The Twitter account that the auth screen returns: user id 42, name ann.
        TwitterAuthClient.deviceAccount = new TwitterSession(new TwitterAuthToken("tk", "ts"), 42L, "ann");
        TwitterAuthClient.deviceEmail = "ann@example.com";
        SdkBase twitter = main.loginSdkInstMap.get("twitter");
        twitter.login();
        answer(client, TwitterAuthActivity.class);
        assertEquals(0, await("login"));
        assertEquals("42", twitter.getLoginUid());
        // The login session is JSON whose Authorization value is an OAuth header.
        assertTrue(new JSONObject(twitter.getLoginSession()).getString("Authorization").startsWith("OAuth "));
        assertEquals("ann@example.com", main.getPropStr("UEMAIL"));

        ShareInfo tweet = new ShareInfo();
        tweet.setShareChannel(111);
        tweet.setText("Join me");
        tweet.setLink("https://game.example");
        main.ntShare(tweet);
        // Building the composer from the started intent records the tweet as "userId: text link"
        // and reports the share.
        Robolectric.buildActivity(ComposerActivity.class, started(client)).create();
        assertEquals(true, await("share"));
        assertEquals("42: Join me https://game.example", ComposerActivity.tweets.get(ComposerActivity.tweets.size() - 1));

        // an image URL whose body is no image (decoded to null, as on a device): tweeted without it
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The server's /version body is not image data, and with invalid images disallowed it
        // decodes to null.
        tweet.setImage(server.url() + "/version");
        main.ntShare(tweet);
        Robolectric.buildActivity(ComposerActivity.class, started(client)).create();
        assertEquals(true, await("share"));
        // The recorded tweet is the same as before, because the image that failed to decode is
        // dropped.
        assertEquals("42: Join me https://game.example", ComposerActivity.tweets.get(ComposerActivity.tweets.size() - 1));
    }

    @Test
    public void shareToFriendEndsInTheEnginesNativeOnShareEnd() throws Exception {
        facebookLogin();
        // The social helper that Client holds; initialize is called before any shareToFriend.
        SocialNtsdk social = client.socialNtsdk;
        social.initialize();
        assertTrue(social.shareToFriend(SocialNtsdk.SOCIAL_FACEBOOK, "Event", "Come", null, false, "https://game.example/event"));
        answer(client, FacebookActivity.class);
        // The result reaches the engine as a native call string, polled for because it arrives in
        // the background.
        waitFor(() -> NativeInterface.calls.contains("NativeOnShareEnd(0, 0, )"));
        // the Facebook user is gone: the post fails
        GraphRequest.users.remove("100");
        social.shareToFriend(SocialNtsdk.SOCIAL_FACEBOOK, "Event", "Come", null, false, "https://game.example/event");
        // With user 100 removed, the post fails, and the native call carries 2 in place of 0.
        waitFor(() -> NativeInterface.calls.contains("NativeOnShareEnd(0, 2, )"));
    }
}

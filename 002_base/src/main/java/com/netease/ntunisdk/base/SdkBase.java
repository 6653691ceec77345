/*
 * Every channel, main or sub, runs this same base code. Lifecycle calls and init fan out to the
 * sub-SDKs, while the results any channel reports are routed to the listeners of the main channel
 * (main()) and run through tell and onMainThread. Properties live in a concurrent map of strings,
 * with ints stored as decimal text. An order leaves through ntCheckOrder to that channel's JfGas
 * and comes back through checkOrderDone, whose paid path always re-enters the main channel's
 * JfGas.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A UniSDK channel. The main channel (SdkMgr.getInst()) holds its sub-SDKs: pay channels in
 * sdkInstMap, login and social ones in loginSdkInstMap. Each channel keeps its own settings and
 * state as properties. The results a channel reports reach the game's listeners, set on the main
 * channel, on the main thread; the order and product listeners are also handed to the pay
 * channels, which report with their own.
 */
public abstract class SdkBase {
    private static final String TAG = "UniSDK SdkBase";
    /**
     * The keys that resetCommonProp clears; other properties, such as JF_SAUTH, survive a reset.
     */
    private static final String[] COMMON_PROPS = {"UIN", "SESSION", "LOGIN_STAT"};

    protected Context myCtx;
    /**
     * Set from the init result in ntInit's callbacks: true only for code 0.
     */
    protected boolean hasInit;
    /**
     * Insertion-ordered, so sub-SDKs are visited in the order they were added; the channels here
     * also receive the order and product listeners.
     */
    public final Map<String, SdkBase> sdkInstMap = new LinkedHashMap<>();
    /**
     * Login and social sub-SDKs. Lifecycle calls reach them before the pay channels, and they are
     * the only subs ntHasPlatform asks.
     */
    public final Map<String, SdkBase> loginSdkInstMap = new LinkedHashMap<>();

    /** Read and replaced by name (reflection) in the main channel's wrapping of a pay channel. */
    protected OnOrderCheckListener orderListener;
    /**
     * Held per channel: setQuerySkuDetailsListener copies it into every pay channel.
     */
    protected OnQuerySkuDetailsListener querySkuDetailsListener;
    private OnShareListener shareListener;
    private OnLoginDoneListener loginListener;
    private OnLogoutDoneListener logoutListener;
    private OnQueryFriendListener friendListener;
    private OnQueryRankListener rankListener;
    private OnAchievementListener achievementListener;

    /**
     * ConcurrentHashMap cannot hold null values, which is why setPropStr removes a key instead of
     * storing null.
     */
    private final Map<String, String> props = new ConcurrentHashMap<>();
    /**
     * checkOrderDone always reports paid orders to the main channel's instance, so an order gets
     * its server query only if ntCheckOrder was called on the main channel.
     */
    private final JfGas jfGas = new JfGas(this);

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    // ---- what each channel does ----

    public abstract void init(OnFinishInitListener listener);

    public abstract void login();

    public abstract String getLoginSession();

    public abstract String getLoginUid();

    public abstract void checkOrder(OrderInfo order);

    public abstract void logout();

    public abstract void openManager();

    public abstract String getChannel();

    public abstract void upLoadUserInfo();

    /**
     * Empty by default; getUniSDKVersion returns the same value unless it is overridden.
     */
    public String getSDKVersion() {
        return "";
    }

    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    /** Without a share of its own, a channel's share fails. */
    public void share(ShareInfo shareInfo) {
        // shareFinished goes to the main channel's share listener, so the game hears of the
        // failure even when the channel lacking a share is a sub-SDK.
        UniSdkUtils.w(TAG, getChannel() + " has no share");
        shareFinished(false);
    }

    public boolean hasPlatform(String platform) {
        return false;
    }

    public void setFloatBtnVisible(boolean visible) {
    }

    public void queryFriendList() {
    }

    public void queryFriendListInGame() {
    }

    public void queryAvailablesInvitees() {
    }

    public void queryRank(QueryRankInfo rankInfo) {
    }

    public void updateRank(String leaderboardId, double score) {
    }

    public void displayLeaderboard(String leaderboardId) {
    }

    public void updateAchievement(String achievementId, int step) {
    }

    public void displayAchievement() {
    }

    public void updateEvent(String eventId, int increment) {
    }

    public void displayQuests(int[] questSelectors) {
    }

    public void switchAccount() {
    }

    public void guestBind() {
    }

    public boolean isBinded(String platform) {
        return false;
    }

    public int getAuthType() {
        return 0;
    }

    public String getAuthTypeName() {
        return null;
    }

    public void setDebugMode(boolean enabled) {
    }

    public void extendFunc(String json) {
    }

    /** A pay channel's product details, reported to querySkuDetailsListener. */
    public void querySkuDetails(String type, List<String> productIds) {
    }

    // ---- lifecycle the host hands on: each channel passes it to its sub-SDKs ----

    public void sdkOnResume() {
        // The base class does nothing of its own here; an override that skips super stops the call
        // from reaching the sub-SDKs, and each sub passes the call on to its own subs.
        for (SdkBase sub : subs()) {
            sub.sdkOnResume();
        }
    }

    public void sdkOnPause() {
        for (SdkBase sub : subs()) {
            sub.sdkOnPause();
        }
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        for (SdkBase sub : subs()) {
            sub.sdkOnActivityResult(requestCode, resultCode, data);
        }
    }

    public void exit() {
        for (SdkBase sub : subs()) {
            sub.exit();
        }
    }

    // ---- the game's calls ----

    /** Inits the sub-SDKs, then this channel, whose result the game's listener gets. */
    public void ntInit(OnFinishInitListener listener) {
        // Sub-SDK inits are started first, but their results only set each sub's hasInit; the
        // game's listener waits on none of them and hears only this channel's code.
        for (SdkBase sub : subs()) {
            sub.init(code -> {
                UniSdkUtils.i(TAG, sub.getChannel() + " init: " + code);
                sub.hasInit = code == 0;
            });
        }
        init(code -> {
            UniSdkUtils.i(TAG, getChannel() + " init: " + code);
            // hasInit is set before the listener call is made or posted, so finishInit already
            // sees it.
            hasInit = code == 0;
            onMainThread(() -> listener.finishInit(code));
        });
    }

    /** The order check: through the JF server's product and order queries (JfGas) to its pay channel and ntConsume. */
    public void ntCheckOrder(OrderInfo order) {
        jfGas.checkOrder(order);
    }

    public void ntShare(ShareInfo shareInfo) {
        share(shareInfo);
    }

    /** True when this channel or one of its login sub-SDKs has the platform. */
    public boolean ntHasPlatform(String platform) {
        // Only one level deep: each login sub-SDK's own hasPlatform is asked, not its
        // ntHasPlatform, and pay channels are never asked.
        boolean has = hasPlatform(platform);
        for (SdkBase sub : loginSdkInstMap.values()) {
            // Once has is true, || skips the remaining subs' hasPlatform calls.
            has = has || sub.hasPlatform(platform);
        }
        return has;
    }

    /** The order was delivered: the game hears orderConsumeDone. */
    public void ntConsume(OrderInfo order) {
        UniSdkUtils.i(TAG, "ntConsume " + order.getOrderId());
        // Uses this channel's listener if it has one and falls back to the main channel's; pay
        // channels get theirs from setOrderListener.
        OnOrderCheckListener l = orderListener != null ? orderListener : main().orderListener;
        tell(l, () -> l.orderConsumeDone(order));
    }

    /** The pay channel that the JF server gave the product, or null. */
    public String getPayChannelByPid(String pid) {
        return OrderInfo.jfPayChannel(pid);
    }

    // ---- the game's listeners (whatever the mode, results come on the main thread) ----

    public void setOrderListener(OnOrderCheckListener listener, int mode) {
        // The mode is kept nowhere. The listener is copied into every pay channel, which in turn
        // copies it into its own pay channels.
        orderListener = listener;
        for (SdkBase sub : sdkInstMap.values()) {
            sub.setOrderListener(listener, mode);
        }
    }

    public void setQuerySkuDetailsListener(OnQuerySkuDetailsListener listener, int mode) {
        querySkuDetailsListener = listener;
        for (SdkBase sub : sdkInstMap.values()) {
            sub.setQuerySkuDetailsListener(listener, mode);
        }
    }

    public void setShareListener(OnShareListener listener, int mode) {
        shareListener = listener;
    }

    public void setLoginListener(OnLoginDoneListener listener, int mode) {
        loginListener = listener;
    }

    public void setLogoutListener(OnLogoutDoneListener listener, int mode) {
        logoutListener = listener;
    }

    public void setQueryFriendListener(OnQueryFriendListener listener, int mode) {
        friendListener = listener;
    }

    public void setQueryRankListener(OnQueryRankListener listener, int mode) {
        rankListener = listener;
    }

    public void setAchievementListener(OnAchievementListener listener, int mode) {
        achievementListener = listener;
    }

    // ---- results the channels report ----

    public void loginDone(int code) {
        UniSdkUtils.i(TAG, getChannel() + " loginDone " + code);
        // Taken from the main channel, so a sub-SDK's login reaches the listener the game set
        // there; the login, logout, share, friend, rank and achievement listeners are never read
        // from a sub.
        OnLoginDoneListener l = main().loginListener;
        tell(l, () -> l.loginDone(code));
    }

    public void logoutDone(int code) {
        UniSdkUtils.i(TAG, getChannel() + " logoutDone " + code);
        OnLogoutDoneListener l = main().logoutListener;
        tell(l, () -> l.logoutDone(code));
    }

    public void shareFinished(boolean success) {
        UniSdkUtils.i(TAG, getChannel() + " shareFinished " + success);
        OnShareListener l = main().shareListener;
        tell(l, () -> l.onShareFinished(success));
    }

    public void checkOrderDone(OrderInfo order) {
        UniSdkUtils.i(TAG, getChannel() + " checkOrderDone " + OrderInfo.obj2Json(order));
        // A pay channel reports with its own copy of the order listener; the game's call is made
        // or posted before the JF query is sent.
        OnOrderCheckListener l = orderListener != null ? orderListener : main().orderListener;
        tell(l, () -> l.orderCheckDone(order));
        // Only status 2 (paid) goes on to the server; any other status, such as 3 (failed), ends
        // with the listener.
        if (order.getOrderStatus() == 2) {
            main().jfGas.orderPaid(order);
        }
    }

    public void queryFriendListFinished(List<AccountInfo> list) {
        OnQueryFriendListener l = main().friendListener;
        tell(l, () -> l.queryFriendListFinished(list));
    }

    public void queryFriendListInGameFinished(List<AccountInfo> list) {
        OnQueryFriendListener l = main().friendListener;
        tell(l, () -> l.queryFriendListInGameFinished(list));
    }

    public void queryAvailablesInviteesFinished(List<AccountInfo> list) {
        OnQueryFriendListener l = main().friendListener;
        tell(l, () -> l.queryAvailablesInviteesFinished(list));
    }

    public void queryRankFinished(List<AccountInfo> list) {
        OnQueryRankListener l = main().rankListener;
        tell(l, () -> l.queryRankFinished(list));
    }

    public void updateRankFinished(boolean success) {
        OnQueryRankListener l = main().rankListener;
        tell(l, () -> l.updateRankFinished(success));
    }

    public void updateAchievementFinished(boolean success) {
        OnAchievementListener l = main().achievementListener;
        tell(l, () -> l.updateAchievementFinished(success));
    }

    public void onQuestCompleted(String reward) {
        OnAchievementListener l = main().achievementListener;
        tell(l, () -> l.onQuestCompleted(reward));
    }

    // ---- properties: settings and state ----

    /** A null value removes the property. */
    public void setPropStr(String key, String value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }

    /** The property, or null when it isn't set. */
    public String getPropStr(String key) {
        return props.get(key);
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    /** The property as a number, or the default when it isn't set or isn't a number. */
    public int getPropInt(String key, int defaultValue) {
        try {
            // A missing key makes get() return null and trim() throw, and a non-number throws
            // NumberFormatException; both fall to the default. For example, " 12 " gives 12, while
            // "1.5" gives the default.
            return Integer.parseInt(props.get(key).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public void setFeature(String feature, boolean on) {
        // Stored as "1" or "0", which getPropInt reads back.
        setPropInt(feature, on ? 1 : 0);
    }

    public void setUserInfo(String key, String value) {
        setPropStr(key, value);
    }

    public void setLoginStat(int stat) {
        setPropInt("LOGIN_STAT", stat);
    }

    public boolean hasLogin() {
        // Only exactly 1 counts; any other stored number, or none at all, means not logged in.
        return 1 == getPropInt("LOGIN_STAT", 0);
    }

    /** Forgets the logged-in user: UIN, SESSION and the login state. */
    public void resetCommonProp() {
        // Only this channel's map is cleared; sub-SDKs keep their own values for these keys.
        for (String key : COMMON_PROPS) {
            props.remove(key);
        }
    }

    /** The channel the app was built for: the main channel's. */
    public String getAppChannel() {
        // On a sub-SDK this still names the main channel; it falls back to this channel's own name
        // only when there is no main channel.
        return main().getChannel();
    }

    public String getDeviceId() {
        // Reads the ANDROID_ID secure setting through the context given to the constructor.
        return Settings.Secure.getString(myCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Adds a value to the login facts (JSON, property "JF_SAUTH") that the JF server gets with
     * each order query; the flag changes nothing here.
     */
    public void setJFSauth(String key, String value, boolean flag) {
        try {
            String saved = getPropStr("JF_SAUTH");
            // Merges into what is stored: with {"a":"1"} saved, setJFSauth("b", "2") stores
            // {"a":"1","b":"2"}. The same key again overwrites its value, and a null value removes
            // the key.
            JSONObject sauth = saved == null ? new JSONObject() : new JSONObject(saved);
            setPropStr("JF_SAUTH", sauth.put(key, value).toString());
        } catch (JSONException e) {
            // Stored text that isn't a JSON object ends up here, leaving the property as it was.
            UniSdkUtils.e(TAG, "setJFSauth: " + e.getMessage());
        }
    }

    // ----

    private SdkBase main() {
        // SdkMgr's instance when there is one, otherwise this channel, so a channel used alone
        // reports to its own listeners.
        SdkBase main = SdkMgr.getInst();
        return main != null ? main : this;
    }

    private List<SdkBase> subs() {
        // A fresh list, login subs first and then pay channels, so the forwarding loops never
        // iterate the maps directly; a channel present in both maps is called twice.
        List<SdkBase> subs = new ArrayList<>(loginSdkInstMap.values());
        subs.addAll(sdkInstMap.values());
        return subs;
    }

    /** Runs the call to the listener on the main thread, if the game set one. */
    private static void tell(Object listener, Runnable call) {
        // A result reported while no listener is set is dropped, not kept for a listener set
        // later.
        if (listener != null) {
            onMainThread(call);
        }
    }

    static void onMainThread(Runnable r) {
        // On the main thread the call runs at once, inside the reporter's call; from any other
        // thread it is posted and runs later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}

// Stand-in for the GM (customer service) bridge SDK, which can't be had: it keeps what the game
// hands it (the user, the token receiver, messages, the float button setting) and, for an open
// page, the page it would show: the user, the token the receiver got and the referrer.
package com.netease.unisdk.gmbridge;

import android.app.Activity;

import com.netease.neox.TokenReciver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnisdkNtGmBridge {
    public static Activity activity;
    public static String uid;
    public static TokenReciver tokenReciver;
    public static boolean showFloatWindowWhenInit;
    /** Messages the game passed on, in order. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    /** The page open now ("uid=..&token=..&refer=.."), or null. */
    public static String openPage;

    public static void ntInit(Activity gameActivity, String gameUid, TokenReciver reciver) {
        activity = gameActivity;
        uid = gameUid;
        tokenReciver = reciver;
    }

    public static void ntReceiveMessage(String message) {
        messages.add(message);
    }

    public static void setShowFloatWindowWhenInit(boolean show) {
        showFloatWindowWhenInit = show;
    }

    public static void ntOpenGMPage() {
        ntOpenGMPage("");
    }

    public static void ntOpenGMPage(String refer) {
        if (activity == null) {
            return;
        }
        openPage = "uid=" + uid + "&token=" + tokenReciver.getToken() + "&refer=" + refer;
    }

    public static void ntDestroy() {
        activity = null;
        uid = null;
        tokenReciver = null;
        openPage = null;
        messages.clear();
    }
}

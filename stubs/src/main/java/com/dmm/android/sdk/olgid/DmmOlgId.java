// Stand-in for the DMM OLG ID SDK's DmmOlgId (com.dmm.android.sdk.olgid). The DMM account that
// the login screen signs in with is this stand-in's state: a run or a test sets
// DmmOlgId.deviceAccount = "<OLG ID>" (null: the user cancels). login opens that screen
// (DmmOlgIdAuthFragmentActivity, request code 975914; registerProfile 374016), which logs the SDK
// in; publishInternalSession then makes a session, and getOlgId answers with a body holding the
// OLG ID, that session and the game's parameter. Callbacks come on the main thread.
package com.dmm.android.sdk.olgid;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dmm.android.sdk.olgid.app.auth.DmmOlgIdAuthFragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class DmmOlgId {
    public static volatile String deviceAccount;

    private static final DmmOlgId INSTANCE = new DmmOlgId();

    private volatile String olgId;
    private volatile String internalSession;

    public static DmmOlgId getInstance() {
        return INSTANCE;
    }

    public boolean isLoggedIn() {
        return olgId != null;
    }

    public void logout() {
        olgId = null;
        internalSession = null;
    }

    /** Opens the login screen and returns true, or returns false when already logged in. */
    public boolean login(Activity activity) {
        if (isLoggedIn()) {
            return false;
        }
        activity.startActivityForResult(new Intent(activity, DmmOlgIdAuthFragmentActivity.class), 975914);
        return true;
    }

    public boolean registerProfile(Activity activity) {
        activity.startActivityForResult(new Intent(activity, DmmOlgIdAuthFragmentActivity.class), 374016);
        return true;
    }

    /** Called by the login screen once the user has signed in. */
    public void onLoggedIn(String olgId) {
        this.olgId = olgId;
    }

    public void publishInternalSession(final DmmOlgIdAccessTokenCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isLoggedIn()) {
                    callback.onFailure(DmmOlgId.this, DmmOlgIdAccessTokenCallback.Kind.INTERNAL_SESSION,
                            DmmOlgIdAccessTokenCallback.ErrorKind.REQUIRE_LOGIN);
                    return;
                }
                internalSession = UUID.randomUUID().toString();
                callback.onSuccess(DmmOlgId.this, DmmOlgIdAccessTokenCallback.Kind.INTERNAL_SESSION);
            }
        });
    }

    public void getOlgId(final DmmGetOlgIdCallback callback, final Object param) {
        post(new Runnable() {
            @Override
            public void run() {
                String id = olgId;
                String session = internalSession;
                if (id == null) {
                    callback.onFailure(DmmOlgId.this, DmmGetOlgIdProgress.CHECK_SESSION,
                            new DmmOlgIdResult(DmmOlgIdResult.ErrorKind.RequireLogin, 0, null));
                } else if (session == null) {
                    callback.onFailure(DmmOlgId.this, DmmGetOlgIdProgress.CHECK_SESSION,
                            new DmmOlgIdResult(DmmOlgIdResult.ErrorKind.NotPublishedIntSession, 0, null));
                } else {
                    try {
                        JSONObject body = new JSONObject().put("olg_id", id).put("session", session).put("param", param);
                        callback.onSuccess(DmmOlgId.this, new DmmOlgIdResult(null, 0, body));
                    } catch (JSONException e) {
                        callback.onFailure(DmmOlgId.this, DmmGetOlgIdProgress.GET_OLG_ID, null);
                    }
                }
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}

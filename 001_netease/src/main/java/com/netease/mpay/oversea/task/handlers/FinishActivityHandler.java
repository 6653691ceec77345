/*
 * Wraps each flow outcome in a Serializable Result that knows which game callback method it maps
 * to, and finish chooses the route. The Result is either delivered to the callback, or stored in
 * the host's result Intent for the parent screen's onActivityResult, which can pass it on through
 * finishWithIntent. Login results become User objects, bind-scene results go to onBindSuccess, and
 * cancels carry a failure code chosen by scene.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;

import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Ends a flow: its result goes to the game's callback when the flow has one, else back to the
 * parent screen as the activity result (result code = ResultState ordinal, the Result under
 * "result"). Only the SDK's own hosts are finished, never the game's activity.
 */
public class FinishActivityHandler {
    /** CANCEL first: a screen that ends with no result gives RESULT_CANCELED, ordinal 0. */
    public enum ResultState {
        CANCEL, LOGIN, LOGOUT, CLOSE
    }

    /** Failure code for a cancelled bind (the game keeps its login on it); other flows give CODE_CANCEL. */
    public static final int CODE_BIND_CANCEL = 1003;
    public static final int CODE_CANCEL = 1000;

    /**
     * Carries the state that becomes the result code and the scene that picks the callback method;
     * deliver is called only from finish.
     */
    public static abstract class Result implements Serializable {
        public final ResultState state;
        public final BaseRequest.Scene scene;

        Result(ResultState state, BaseRequest.Scene scene) {
            this.state = state;
            this.scene = scene;
        }

        abstract void deliver(MpayLoginCallback callback);
    }

    public static class LoginResult extends Result {
        public final String deviceId;
        public final String uid;
        public final String token;
        public final ArrayList<LoginType> loginTypes;

        public LoginResult(BaseRequest.Scene scene, String deviceId, String uid, String token, ArrayList<LoginType> loginTypes) {
            super(ResultState.LOGIN, scene);
            this.deviceId = deviceId;
            this.uid = uid;
            this.token = token;
            this.loginTypes = loginTypes;
        }

        @Override
        void deliver(MpayLoginCallback callback) {
            // The login types are turned into their int codes here, in list order.
            User user = new User(uid, token, deviceId, convertLoginTypes(loginTypes));
            if (scene == BaseRequest.Scene.BIND_USER) {
                callback.onBindSuccess(user);
            } else {
                callback.onLoginSuccess(user);
            }
        }
    }

    public static class CancelResult extends Result {
        public final ApiError error;

        public CancelResult(BaseRequest.Scene scene) {
            this(scene, null);
        }

        public CancelResult(BaseRequest.Scene scene, ApiError error) {
            super(ResultState.CANCEL, scene);
            this.error = error;
        }

        @Override
        void deliver(MpayLoginCallback callback) {
            // A null error or a null reason gives an empty text rather than null.
            String reason = error == null || error.reason == null ? "" : error.reason;
            // A null scene, as finishWithIntent uses, gives CODE_CANCEL.
            callback.onFailure(scene == BaseRequest.Scene.BIND_USER ? CODE_BIND_CANCEL : CODE_CANCEL, reason);
        }
    }

    public static class LogoutResult extends Result {
        public final ApiError error;

        public LogoutResult(BaseRequest.Scene scene, ApiError error) {
            super(ResultState.LOGOUT, scene);
            this.error = error;
        }

        @Override
        void deliver(MpayLoginCallback callback) {
            // The error field is not passed to the game.
            callback.onUserLogout();
        }
    }

    public static class CloseUserCenterResult extends Result {
        public CloseUserCenterResult() {
            // There is no scene: closing the user center reaches the game as a plain cancel with
            // empty text.
            super(ResultState.CLOSE, null);
        }

        @Override
        void deliver(MpayLoginCallback callback) {
            callback.onFailure(CODE_CANCEL, "");
        }
    }

    public static int[] convertLoginTypes(ArrayList<LoginType> loginTypes) {
        // Null gives an empty array, so User never receives null. A list of two types gives two
        // codes in the same order.
        if (loginTypes == null) {
            return new int[0];
        }
        int[] codes = new int[loginTypes.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = loginTypes.get(i).getCode();
        }
        return codes;
    }

    private final Activity activity;

    public FinishActivityHandler(Activity activity) {
        this.activity = activity;
    }

    public void finish(Result result, MpayLoginCallback callback) {
        // With a callback, the game hears directly and no result Intent is set for a parent.
        if (callback != null) {
            result.deliver(callback);
        } else if (isSdkHost()) {
            Intent data = new Intent();
            data.putExtra("result", result);
            activity.setResult(result.state.ordinal(), data);
        }
        // Checked apart from delivery, so an SDK host also closes after calling the game back,
        // while the game's own activity is left open.
        if (isSdkHost()) {
            activity.finish();
        }
    }

    /** Passes on a child screen's result (its Intent), a cancel when it gave none. */
    public void finishWithIntent(Intent data, MpayLoginCallback callback) {
        // The cast expects what finish stored under "result". A missing Intent or extra becomes a
        // CancelResult with no scene, which reaches a callback as CODE_CANCEL.
        Result result = data == null ? null : (Result) data.getSerializableExtra("result");
        finish(result != null ? result : new CancelResult(null), callback);
    }

    private boolean isSdkHost() {
        // MpayInterimActivity counts as a host even though it is not an MpayActivity.
        return activity instanceof MpayActivity || activity instanceof MpayInterimActivity;
    }
}

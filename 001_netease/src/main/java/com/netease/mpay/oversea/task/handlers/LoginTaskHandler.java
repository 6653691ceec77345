/*
 * Runs a login with a stored account for an activity and reports the outcome through the callback
 * held in the login data. The static start method builds a handler and calls startLogin, which
 * executes a StoredLoginTask for the game id and the given account. The task's listener turns a
 * logout error into a logout result, any other error into a cancel result, and success into a
 * login result. All three go through the FinishActivityHandler created in the constructor. On
 * success for an account that did not already exist, the listener reloads the saved login record
 * and may start a second, automatic login with it.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.AbstractLoginTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.task.StoredLoginTask;

public class LoginTaskHandler {
    protected Activity activity;
    protected TransmissionData.LoginData loginData;
    protected LoginRecord account;
    /**
     * Bound to the activity at construction and shared by every outcome of startLogin.
     */
    private FinishActivityHandler finishHandler;

    public LoginTaskHandler(Activity activity,
                            TransmissionData.LoginData loginData,
                            @NonNull LoginRecord account) {
        this.activity = activity;
        this.loginData = loginData;
        this.account = account;
        this.finishHandler = new FinishActivityHandler(activity);
    }

    /**
     * The handler is not returned; the anonymous listener keeps a reference to it, so the fields
     * stay reachable until the task reports back.
     */
    public static void start(Activity activity, TransmissionData.LoginData loginData, LoginRecord preferredAccount) {
        LoginTaskHandler handler = new LoginTaskHandler(activity, loginData, preferredAccount);
        handler.startLogin();
    }

    public void startLogin() {
        new StoredLoginTask(activity, loginData.gameId,
                account, new AbstractLoginTask.ResultListener() {
            @Override
            public void onError(ServerApiCallback.ErrCode errCode, ApiError error) {
                // Both branches use the LOGIN scene and pass the task's ApiError unchanged; only
                // the result type differs.
                if (errCode.isLogout()) {
                    FinishActivityHandler.LogoutResult result = new FinishActivityHandler.LogoutResult(BaseRequest.Scene.LOGIN, error);
                    finishHandler.finish(result, loginData.getCallback());
                } else {
                    FinishActivityHandler.CancelResult result = new FinishActivityHandler.CancelResult(BaseRequest.Scene.LOGIN, error);
                    finishHandler.finish(result, loginData.getCallback());
                }
            }

            @Override
            public void onSuccess(String newAccountId, ProviderInfoResponse provider, boolean exists) {
                // An existing account finishes straight from the provider response and leaves the
                // account field as it was.
                if (exists) {
                    finishHandler.finish(new FinishActivityHandler.LoginResult(BaseRequest.Scene.LOGIN,
                                    newAccountId, provider.userId, provider.loginToken, provider.loginTypes),
                            loginData.getCallback());
                } else {
                    // The stored record replaces the field here, after the task has run, so the
                    // auto-login check below sees the record as saved now rather than the one
                    // passed in.
                    account = new Storage(activity, loginData.gameId).loginRecordStore().getLoginRecord();
                    finishHandler.finish(new FinishActivityHandler.LoginResult(BaseRequest.Scene.LOGIN,
                                    newAccountId, provider.userId, provider.loginToken, provider.loginTypes),
                            loginData.getCallback());
                    // The chained login starts only after the result has been handed to finish.
                    // For example, a record with autoLogin true and type STEAM starts it, while a
                    // DMM or UNKNOWN record, or autoLogin false, stops here.
                    if (account.autoLogin
                            && account.currentType != LoginType.DMM
                            && account.currentType != LoginType.UNKNOWN) {
                        // Fully qualified because this is the LoginHandler of the task.login
                        // package; it receives the refreshed record.
                        com.netease.mpay.oversea.task.login.LoginHandler.startLogin(activity, loginData,
                                account);
                    }
                }
            }
        }).execute();
    }
}

/*
 * Runs a guest login task and turns its result into a finish result, with two flows sharing one
 * task callback. callbackForwarder relays each task result to whichever flow onCreate stored in
 * flowHandler, so the flow has to be chosen before any task starts. GuestLoginFlow picks the task
 * arguments from the scene and the stored record, and finishes with a LoginResult on success. On a
 * logout error it walks the error's bound login types and sends the user to that channel's login
 * after a conflict dialog. LoginRetryHandler is used for a stored record without an access token
 * when guest login is enabled, and does the same routing without the dialog.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayAppInstance;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.storage.module.TokenInfo;
import com.netease.mpay.oversea.task.AbstractLoginTask;
import com.netease.mpay.oversea.task.GuestLoginTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.TaskNavigator;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.DeviceUserRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.AlertDialogHelper;

import java.util.ArrayList;

/**
 * Guest-login screen. onCreate reads the LoginData extra, picks a flow and starts the login at
 * once. Every outcome goes to finishHandler.finish with the scene and callback from loginData.
 */
public class LoginHandler extends ActivityHandler {
    /**
     * Set from the create_new_guest extra; when true, no stored record is read, so both flows run
     * as if none were stored.
     */
    private boolean createNewGuest = false;
    private LoginCallbackHandler flowHandler;
    private TransmissionData.LoginData loginData;
    private String gameId;
    /**
     * Null when createNewGuest is set or nothing is stored. Both flows read it to pick task
     * arguments and to get the account name for the Steam bind URL.
     */
    private LoginRecord storedAccount;

    public LoginHandler(Activity activity) {
        super(activity);
    }

    /**
     * Maps each integer code through LoginType.fromCode, keeping order and size; an empty list
     * gives an empty list.
     */
    private ArrayList<LoginType> toLoginTypes(ArrayList<Integer> integerArraylist) {
        ArrayList<LoginType> types = new ArrayList<LoginType>();
        for (int i = 0; i < integerArraylist.size(); i++) {
            types.add(LoginType.fromCode(integerArraylist.get(i)));
        }
        return types;
    }

    /**
     * Routes task results to flowHandler. flowHandler is always assigned in onCreate before
     * beginLogin starts the first task, so it is set when a result arrives.
     */
    private AbstractLoginTask.ResultListener callbackForwarder = new AbstractLoginTask.ResultListener() {
        @Override
        public void onError(ServerApiCallback.ErrCode errCode, ApiError error) {
            flowHandler.onLoginError(errCode, error);
        }

        @Override
        public void onSuccess(String account, ProviderInfoResponse response, boolean fromDevice) {
            flowHandler.onLoginSuccess(account, response, fromDevice);
        }
    };

    /**
     * Both extras are read back by onCreate under the same keys.
     */
    public static void startGuestLogin(Activity activity, boolean createNewGuest, TransmissionData.LoginData loginData) {
        Intent intent = new Intent();
        intent.putExtra("data", loginData);
        intent.putExtra("create_new_guest", createNewGuest);
        MpayActivity.launchGuestLogin(activity, intent);
    }

    @Override
    public boolean onBackPressed() {
        // Back always finishes with a cancel in loginData's scene and reports the event as
        // handled.
        finishHandler.finish(new FinishActivityHandler.CancelResult(loginData.scene), loginData.getCallback());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = activity.getIntent();

        try {
            // A failed read is logged, leaving loginData null for the check below.
            loginData = (TransmissionData.LoginData) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }
        // The extra may be absent or fail to deserialize. With no loginData there is no scene or
        // callback, so the cancel uses LOGIN and null.
        if (loginData == null || !(loginData instanceof TransmissionData.LoginData)) {
            finishHandler.finish(new FinishActivityHandler.CancelResult(BaseRequest.Scene.LOGIN), null);
            return;
        }

        // Defaults to false, so callers that leave out the extra reuse the stored record.
        createNewGuest = intent.getBooleanExtra("create_new_guest", false);

        gameId = loginData.gameId;

        if (createNewGuest) {
            storedAccount = null;
        } else {
            Storage storage = new Storage(activity, loginData.gameId);
            storedAccount = storage.loginRecordStore().getLoginRecord();
        }

        // The retry flow needs all three conditions: a stored record, an empty access token on it,
        // and guest login enabled in AppConfig. Every other case uses GuestLoginFlow.
        if (storedAccount != null && TextUtils.isEmpty(storedAccount.accessToken)
                && AppConfig.guestLoginEnabled) {
            flowHandler = new LoginRetryHandler(loginData.scene);
        } else {
            flowHandler = new GuestLoginFlow(loginData.scene);
        }

        // beginLogin is the flow's entry point: it starts the guest login task.
        flowHandler.beginLogin();
    }

    // Opens the bound channel's login directly, without asking first.
    class LoginRetryHandler extends GuestLoginFlow {
        public LoginRetryHandler(BaseRequest.Scene scene) {
            super(scene);
        }

        @Override
        protected boolean handleBoundTypes(ApiError error) {
            // Walks the bound types in order and acts on the first one it can open. Facebook,
            // Google, Twitter and DMM open that login with the LOGIN scene and the original
            // callback, then call proceed and return true. An unrecognised type only overwrites
            // error.reason, and the loop goes on. Example: types mapping to an unknown type and
            // then GOOGLE set the reason, then open Google login and return true.
            if (error.boundTypes.size() > 0) {
                for (LoginType boundType : toLoginTypes(error.boundTypes)) {
                    if (boundType == LoginType.FACEBOOK) {
                        TaskNavigator.openFacebookLogin(activity, new TransmissionData.LoginData(gameId,
                                BaseRequest.Scene.LOGIN, loginData.getCallback()));

                        proceed();

                        return true;
                    } else if (boundType == LoginType.GOOGLE) {
                        TaskNavigator.openGoogleLogin(activity, new TransmissionData.LoginData(gameId,
                                BaseRequest.Scene.LOGIN, loginData.getCallback()));

                        proceed();
                        return true;
                    } else if (boundType == LoginType.TWITTER) {
                        TaskNavigator.openTwitterLogin(activity,
                                new TransmissionData.LoginData(gameId, BaseRequest.Scene.LOGIN, loginData.getCallback()));

                        proceed();
                        return true;
                    } else if (boundType == LoginType.STEAM) {
                        Storage storage = new Storage(activity, gameId);
                        TokenInfo tokenInfo = storage.deviceInfoStore().getDeviceInfo();
                        // The bind URL is built from the device's user id and the stored account
                        // name, which is null when no record is stored.
                        String transmissionUrl = DeviceUserRequest.SceneBindRequest.fetchBindUrl(activity,
                                gameId, tokenInfo.userId, storedAccount != null ? storedAccount.accountName : null, null, null,
                                BaseRequest.Scene.LOGIN, MpayAppInstance.getInstance().getAppConfig().getSteamUrl());
                        // A Steam type without a bind URL stops the walk at once with false, even
                        // if later types could be opened, so the caller finishes with a
                        // LogoutResult carrying the unknown-type reason.
                        if (TextUtils.isEmpty(transmissionUrl)) {
                            error.reason = activity.getString(R.string.netease_mpay_oversea__login_unknown_type);

                            return false;
                        }
                        TaskNavigator.openWeb(activity, new TransmissionData.WebData(gameId,
                                BaseRequest.Scene.LOGIN, transmissionUrl, null, loginData.getCallback()));

                        proceed();

                        return true;
                    } else if(boundType == LoginType.DMM) {
                        TaskNavigator.openDmmLogin(activity, new TransmissionData.LoginData(gameId, BaseRequest.Scene.LOGIN, loginData.getCallback()));

                        proceed();
                        return true;
                    } else {
                        error.reason = activity.getString(R.string.netease_mpay_oversea__login_unknown_type);
                    }
                }
            }

            return false;
        }
    }

    /**
     * Default flow. It starts the guest task from beginLogin, finishes on success, and on a logout
     * error offers the bound channel behind a conflict dialog.
     */
    public class GuestLoginFlow implements LoginCallbackHandler {
        /**
         * Set at construction from loginData.scene; beginLogin checks it to choose the
         * switch-account branch.
         */
        private BaseRequest.Scene scene;

        public GuestLoginFlow(BaseRequest.Scene scene) {
            this.scene = scene;
        }

        @Override
        public void beginLogin() {
            // Switching accounts always starts a task with a null extra and the flag set to true;
            // every other branch passes false.
            if (BaseRequest.Scene.SWITCH_ACCOUNT == scene) {
                new GuestLoginTask(activity, gameId, null, true, callbackForwarder).execute();
            } else if (storedAccount != null && TextUtils.isEmpty(storedAccount.accessToken)) {
                final String tips = MpayAppInstance.getInstance().getAppConfig().texts.loadUserConfirm;
                if (TextUtils.isEmpty(tips)) {
                    new GuestLoginTask(activity, gameId, storedAccount.extra, false, callbackForwarder).execute();
                } else {
                    AlertDialogHelper alertDialog = new AlertDialogHelper(activity);
                    alertDialog.show(tips, activity.getString(R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new GuestLoginTask(activity, gameId, storedAccount.extra, false, callbackForwarder)
                                    .execute();
                        }
                    }, activity.getString(R.string.netease_mpay_oversea__confirm_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new GuestLoginTask(activity, gameId, null, false, callbackForwarder).execute();
                        }
                    }, false);
                }
            } else {
                // Any other case passes the stored extra when a record exists, else null.
                new GuestLoginTask(activity, gameId, storedAccount != null ? storedAccount.extra : null, false, callbackForwarder)
                        .execute();
            }
        }

        @Override
        public void onLoginSuccess(String account, ProviderInfoResponse providerInfo, boolean fromDevice) {
            // The result carries the account string from the task along with the response's user
            // id, login token and login types.
            finishHandler.finish(new FinishActivityHandler.LoginResult(loginData.scene, account, providerInfo.userId,
                    providerInfo.loginToken, providerInfo.loginTypes), loginData.getCallback());
        }

        @Override
        public void onLoginError(ServerApiCallback.ErrCode errCode, ApiError error) {
            // Only ERR_LOGOUT tries the bound types. Any other code, or a logout whose types can't
            // be handled, finishes with a LogoutResult carrying the error, whose reason
            // handleBoundTypes may have replaced.
            if (errCode.equals(ServerApiCallback.ErrCode.ERR_LOGOUT)) {
                if (handleBoundTypes(error)) {
                    return;
                }
            }

            finishHandler.finish(new FinishActivityHandler.LogoutResult(loginData.scene, error), loginData.getCallback());
        }

        protected boolean handleBoundTypes(ApiError error) {
            // Returns true as soon as a conflict dialog is shown, before the user answers, so
            // onLoginError returns without finishing. The channel login and proceed run only from
            // onConflict.
            if (error.boundTypes.size() > 0) {
                for (LoginType boundType : toLoginTypes(error.boundTypes)) {
                    if (boundType == LoginType.FACEBOOK) {
                        AlertDialogHelper alertDialog = new AlertDialogHelper(activity);
                        alertDialog.show(error, new AlertDialogHelper.ConflictCallback() {
                            @Override
                            public void onConflict() {
                                TaskNavigator.openFacebookLogin(activity, new TransmissionData.LoginData(gameId,
                                        BaseRequest.Scene.LOGIN, loginData.getCallback()));

                                proceed();
                            }
                        });

                        return true;

                    } else if (boundType == LoginType.GOOGLE) {
                        AlertDialogHelper alertDialog = new AlertDialogHelper(activity);
                        alertDialog.show(error, new AlertDialogHelper.ConflictCallback() {
                            @Override
                            public void onConflict() {
                                TaskNavigator.openGoogleLogin(activity, new TransmissionData.LoginData(gameId,
                                        BaseRequest.Scene.LOGIN, loginData.getCallback()));

                                proceed();
                            }
                        });

                        return true;

                    } else if (boundType == LoginType.TWITTER) {
                        AlertDialogHelper alertDialog = new AlertDialogHelper(activity);
                        alertDialog.show(error, new AlertDialogHelper.ConflictCallback() {
                            @Override
                            public void onConflict() {
                                TaskNavigator.openTwitterLogin(activity, new TransmissionData.LoginData(gameId,
                                        BaseRequest.Scene.LOGIN, loginData.getCallback()));

                                proceed();
                            }
                        });

                        return true;
                    } else if (boundType == LoginType.DMM) {
                        AlertDialogHelper alertDialog = new AlertDialogHelper(activity);
                        alertDialog.show(error, new AlertDialogHelper.ConflictCallback() {
                            @Override
                            public void onConflict() {
                                TaskNavigator.openDmmLogin(activity, new TransmissionData.LoginData(gameId,
                                        BaseRequest.Scene.LOGIN, loginData.getCallback()));

                                proceed();
                            }
                        });

                        return true;

                    } else if (boundType == LoginType.STEAM) {
                        Storage storage = new Storage(activity, gameId);
                        TokenInfo tokenInfo = storage.deviceInfoStore().getDeviceInfo();
                        // The Steam URL is fetched before the dialog, so an empty one fails at
                        // once and reaches the LogoutResult path; it is final so that onConflict
                        // can use it.
                        final String transmissionUrl = DeviceUserRequest.SceneBindRequest.fetchBindUrl(activity,
                                gameId, tokenInfo.userId, storedAccount != null ? storedAccount.accountName : null,
                                null, null, BaseRequest.Scene.LOGIN, MpayAppInstance.getInstance().getAppConfig().getSteamUrl());
                        if (TextUtils.isEmpty(transmissionUrl)) {
                            error.reason = activity.getString(R.string.netease_mpay_oversea__login_unknown_type);

                            return false;
                        }

                        AlertDialogHelper alertDialog = new AlertDialogHelper(activity);
                        alertDialog.show(error, new AlertDialogHelper.ConflictCallback() {
                            @Override
                            public void onConflict() {
                                TaskNavigator.openWeb(activity, new TransmissionData.WebData(gameId,
                                        BaseRequest.Scene.LOGIN, transmissionUrl, null, loginData.getCallback()));

                                proceed();
                            }
                        });

                        return true;

                    } else {
                        // An unknown type leaves a reason and lets the loop try the next bound
                        // type; if no type is handled, the method ends in false and the error
                        // keeps the last reason set.
                        error.reason = activity.getString(R.string.netease_mpay_oversea__login_unknown_type);
                    }
                }
            }

            return false;
        }

        @Override
        public BaseRequest.Scene getScene() { return scene;}
    }
}

/*
 * Exposes the SDK's public entry points to a game. The constructor writes the keys into the static
 * AppConfig, reads the storage key, initialises the MpayAppInstance singleton and attempts a
 * receipt upload. The login, migration-code, bind centre, user centre and account switch calls
 * each pass an ApiRunnable to MpayAppInstance.login. The runnable's run method reads the stored
 * LoginRecord and chooses which TaskNavigator screen to open. Receipt and role calls read the same
 * record directly and start upload tasks only when it holds credentials. Each path builds a new
 * Storage from the activity and game id instead of keeping one.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.storage.module.TokenInfo;
import com.netease.mpay.oversea.task.ReceiptUploadTask;
import com.netease.mpay.oversea.task.RoleUploadTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.TaskNavigator;
import com.netease.mpay.oversea.task.handlers.DialogHandler;
import com.netease.mpay.oversea.task.handlers.TransmissionData;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.DeviceUserRequest;
import com.netease.mpay.oversea.task.modules.request.MigrateCodeLoginRequest;
import com.netease.mpay.oversea.task.modules.response.RoleInfoResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.AlertDialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MpayOverseaApi {
    Activity activity;
    Context appContext;
    String gameId;

    /**
     * Activity may be null; appContext is then left null, and the calls below that check activity
     * become no-ops.
     */
    public MpayOverseaApi(Activity activity, String gameId, String secretKey, String appKey, MpayConfig.GameRegion gameRegion, MpayConfig.GameLanguage gameLanguage) {
        this.activity = activity;
        if (activity != null) {
            appContext = activity.getApplicationContext();
        }
        this.gameId = gameId;
        // AppConfig fields are static, so they are shared across the process, and a second
        // instance overwrites the values written here.
        AppConfig.sdkEnabled = true;
        AppConfig.sdkKey = appKey;
        AppConfig.sdkSecret = secretKey;
        // The storage key comes from the config store after the SDK key and secret have already
        // been set.
        AppConfig.storageKey = new Storage(this.activity, this.gameId).configStore().getConfig().storageKey;
        Logging.log("api url:" + AppConfig.currentHost);
        MpayAppInstance.getInstance().init(activity, gameId, gameRegion, gameLanguage);
        // Called with no product and no extras. The receipt task therefore runs only if a record
        // with credentials is already stored, and the boolean result is dropped.
        sendReceiptInfo(null, null);
    }

    public void setLanguage(MpayConfig.GameLanguage language) {
        MpayAppInstance.getInstance().setLanguage(language);
    }

    /**
     * Always returns false and changes no state.
     */
    public boolean reset() {
        return false;
    }

    public void enableDebugMode(boolean enableDebug) {
        // The caller's flag is honoured only when the instance's app config already has debug mode
        // on; otherwise the call is ignored.
        if(MpayAppInstance.getInstance().getAppConfig().debugMode) {
            AppConfig.debugMode = enableDebug;
        }
    }

    /**
     * Renders a map for logs one entry per line; for example {level=3, vip=1} becomes "【level】: 3"
     * and "【vip】: 1" on two lines, in the map's iteration order.
     */
    private String formatMap(Map<String, String> extInfo) {
        if (extInfo == null) {
            // A null map yields the literal text "null" rather than throwing.
            return "" + extInfo;
        }
        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = extInfo.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            builder.append("【").append(entry.getKey()).append("】");
            builder.append(':').append(' ').append(entry.getValue());
            // A newline is appended only when another entry follows, so the result has no trailing
            // newline.
            if (iterator.hasNext()) {
                builder.append('\n');
            }
        }
        return builder.toString();
    }

    /**
     * Returns the upload task's result when a stored record has credentials; otherwise it logs and
     * returns false without uploading.
     */
    private boolean sendReceiptInfo(String productId, HashMap<String, String> extInfo) {
        final LoginRecord loginRecord = new Storage(activity, gameId).loginRecordStore().getLoginRecord();
        if (loginRecord != null && loginRecord.hasCredentials()) {
            return new ReceiptUploadTask(activity, gameId, loginRecord, productId, extInfo).saveAndUpload();
        } else {
            Logging.log("Enter setReceiptInfo, user has logout");
            return false;
        }
    }

    public boolean setReceiptInfo(String productId, HashMap<String, String> extInfo) {
        // Public path: rejects a null activity, a null or empty extras map, and an empty product
        // id, returning false before any storage read.
        if (activity != null && extInfo != null && !extInfo.isEmpty() && !TextUtils.isEmpty(productId)) {
            return sendReceiptInfo(productId, extInfo);
        }
        return false;
    }

    /**
     * Uploads role info only for the logged-in account. Results and errors are written to the log,
     * and in debug mode they are also shown in a dialog.
     */
    public void syncRoleInfo(String roleId, Map<String, String> extInfo) {
        // The log line is written before validation, so rejected calls still appear in the log.
        Logging.log("Enter syncRoleInfo \n" + formatMap(extInfo));
        if (activity != null && !TextUtils.isEmpty(roleId)) {
            final LoginRecord loginRecord = new Storage(activity, gameId).loginRecordStore().getLoginRecord();
            if (loginRecord != null && loginRecord.hasCredentials()) {
                // The role id must match the stored account name exactly; a mismatch skips the
                // upload and logs nothing.
                if (loginRecord.accountName.equals(roleId)) {
                    new RoleUploadTask(activity, gameId, loginRecord, extInfo, new RoleUploadTask.RoleUploadCallback() {
                        private void showMessage(String title, String message) {
                            Logging.log("*****************");
                            // A dialog is shown only in debug mode and when running on the main
                            // looper; the separator log lines are written in every case.
                            if (AppConfig.debugMode && activity != null && Looper.myLooper() == Looper.getMainLooper()) {
                                new AlertDialogHelper(activity).show(title + "\n" + message, activity.getString(R.string.netease_mpay_oversea__confirm_sure), null, null, null, true);
                            }
                            Logging.log("*****************");
                        }

                        @Override
                        public void onError(ServerApiCallback.ErrCode errCode, String message, String title) {
                            showMessage(title, message);
                        }

                        @Override
                        public void onUploaded(RoleInfoResponse response, String title) {
                            // A null response produces no message at all.
                            if (response != null) {
                                showMessage(title, formatMap(response.roleInfo));
                            }
                        }
                    }).execute();
                }
            } else {
                Logging.log("Enter syncRoleInfo, user has logout");
            }
        }
    }


    /**
     * Resumes or starts a session based on the stored login record, running inside
     * MpayAppInstance.login so that its checks run first.
     */
    public void login(final MpayLoginCallback loginCallback) throws Exception {

        MpayAppInstance.getInstance().login(activity, gameId, loginCallback, new MpayAppInstance.ApiRunnable(MpayAppInstance.ApiName.LOGIN) {
            @Override
            public void run() {
                final LoginRecord loginRecord = new Storage(activity, gameId).loginRecordStore().getLoginRecord();

                // With no stored record, the flow starts with Google sign-in using the QUERY
                // scene.
                if (loginRecord == null) {
                    Logging.log("====new account login=====");
                    TaskNavigator.openGoogleLogin(activity, new TransmissionData.LoginData(gameId, BaseRequest.Scene.QUERY, loginCallback));
                } else {
                    // An empty token is printed as is, and a non-empty one is replaced by
                    // asterisks.
                    Logging.log("LoginInfo:" + "\n" +
                            "uid:" + loginRecord.accountName + "\n" +
                            "token:" + (TextUtils.isEmpty(loginRecord.accessToken) ? loginRecord.accessToken : "******") + "\n" +
                            "type:" + loginRecord.currentType.name() + "\n" +
                            "account:" + loginRecord.extra);

                    // An empty token means the user must sign in again through the provider
                    // recorded as currentType, using the LOGIN scene.
                    if (TextUtils.isEmpty(loginRecord.accessToken)) {
                        if (loginRecord.currentType.equals(LoginType.GOOGLE)) {
                            TaskNavigator.openGoogleLogin(activity, new TransmissionData.LoginData(gameId, BaseRequest.Scene.LOGIN, loginCallback));
                        } else if (loginRecord.currentType.equals(LoginType.GUEST)) {
                            TaskNavigator.openLogin(activity, new TransmissionData.LoginData(gameId, BaseRequest.Scene.LOGIN, loginCallback));
                        } else if (loginRecord.currentType.equals(LoginType.FACEBOOK)) {
                            TaskNavigator.openFacebookLogin(activity, new TransmissionData.LoginData(gameId, BaseRequest.Scene.LOGIN, loginCallback));
                        } else if (loginRecord.currentType.equals(LoginType.TWITTER)) {
                            TaskNavigator.openTwitterLogin(activity, new TransmissionData.LoginData(gameId, BaseRequest.Scene.LOGIN, loginCallback));
                        } else if (loginRecord.currentType.equals(LoginType.DMM)) {
                            TaskNavigator.openDmmLogin(activity, new TransmissionData.LoginData(gameId, BaseRequest.Scene.LOGIN, loginCallback));
                        } else if (loginRecord.currentType.equals(LoginType.STEAM)) {
                            // Steam re-login goes through a web page whose URL is built from the
                            // device user id, the account name and the configured Steam URL.
                            TokenInfo tokenInfo = new Storage(activity, gameId).deviceInfoStore().getDeviceInfo();
                            String url = DeviceUserRequest.SceneBindRequest.fetchBindUrl(activity, gameId, tokenInfo.userId, loginRecord.accountName, null, null, BaseRequest.Scene.LOGIN, MpayAppInstance.getInstance().getAppConfig().getSteamUrl());
                            if (!TextUtils.isEmpty(url)) {
                                TaskNavigator.openWeb(activity, new TransmissionData.WebData(gameId, BaseRequest.Scene.LOGIN, url, null, loginCallback));
                                return;
                            }
                            // If no URL could be built, error 1002 is shown; confirming the dialog
                            // opens the user center, and any exception from that call is only
                            // logged.
                            TaskNavigator.showErrorWithListener(activity,
                                    gameId, 1002,
                                    new ApiError(1002, R.string.netease_mpay_oversea__login_expired, null),
                                    new DialogHandler.Listener() {
                                        @Override
                                        public void onConfirm() {
                                            Log.d("onDialogDismiss", "onDialogDismiss");
                                            try {
                                                openUserCenter(loginCallback);
                                            } catch (Exception e) {
                                                Logging.log(e.getMessage());
                                            }
                                        }
                                    });
                        } else {
                            // Any login type not listed above gets the same error 1002 dialog that
                            // leads to the user center.
                            TaskNavigator.showErrorWithListener(activity,
                                    gameId, 1002,
                                    new ApiError(1002, R.string.netease_mpay_oversea__login_expired, null),
                                    new DialogHandler.Listener() {
                                        @Override
                                        public void onConfirm() {
                                            Log.d("onDialogDismiss", "onDialogDismiss");
                                            try {
                                                openUserCenter(loginCallback);
                                            } catch (Exception e) {
                                                Logging.log(e.getMessage());
                                            }
                                        }
                                    });
                        }
                    } else if (!TextUtils.isEmpty(loginRecord.accessToken)) {
                        // A non-empty token refreshes the session from the stored record using the
                        // REFRESH scene.
                        TaskNavigator.openLoginWithStorage(activity, new TransmissionData.LoginData(gameId, BaseRequest.Scene.REFRESH, loginCallback),
                                loginRecord);

                    }
                }
            }
        });
    }

    /**
     * Opens the inheritance-login page for moving an account by migration code; no stored login
     * record is required.
     */
    public void migrateCodeLogin(final MpayLoginCallback loginCallback) throws Exception {

        MpayAppInstance.getInstance().login(activity, gameId, loginCallback, new MpayAppInstance.ApiRunnable(MpayAppInstance.ApiName.OPEN_BIND_CENTER) {
            @Override
            public void run() {
                //获取userId
                TokenInfo tokenInfo = new Storage(activity, gameId).deviceInfoStore().getDeviceInfo();
                // The URL is built from the device user id in storage and the configured
                // migrate-code page.
                String url = MigrateCodeLoginRequest.buildMigrateLoginUrl(activity, gameId, tokenInfo.userId, MpayAppInstance.getInstance().getAppConfig().getInheritUrl());
                TaskNavigator.openInheritLogin(activity, new TransmissionData.InheritLoginData(gameId, url, true, loginCallback));
            }
        });
    }


    /**
     * Requires a stored record with credentials; the bind selection screen receives the account
     * name, token and the login types already bound.
     */
    public void openBindCenter(final MpayLoginCallback loginCallback) throws Exception {
        MpayAppInstance.getInstance().login(activity, gameId, loginCallback, new MpayAppInstance.ApiRunnable(MpayAppInstance.ApiName.OPEN_BIND_CENTER) {
            @Override
            public void run() {
                LoginRecord loginRecord = new Storage(activity, gameId).loginRecordStore().getLoginRecord();
                // Without credentials, error 1003 goes to the caller's callback and no screen
                // opens.
                if (loginRecord == null || !loginRecord.hasCredentials()) {
                    // 用户未登录
                    TaskNavigator.showError(activity,
                            gameId,
                            1003,
                            new ApiError(1003, R.string.netease_mpay_oversea__bind_error_required_login, null),
                            loginCallback);
                    return;
                }
                TaskNavigator.openSelectBind(activity, new TransmissionData.SelectBindData(gameId, loginCallback, loginRecord.accountName, loginRecord.accessToken, loginRecord.loginTypes));
            }
        });
    }

    /**
     * Opens the user center even when no record is stored; uid, token, type and types are then
     * passed as null.
     */
    public void openUserCenter(final MpayLoginCallback loginCallback) throws Exception {
        MpayAppInstance.getInstance().login(activity, gameId, loginCallback, new MpayAppInstance.ApiRunnable(MpayAppInstance.ApiName.OPEN_USER_CENTER) {
            @Override
            public void run() {
                ArrayList<LoginType> types = null;
                String token = null;
                String uid = null;
                LoginType type = null;
                LoginRecord record = new Storage(activity, gameId).loginRecordStore().getLoginRecord();
                if (record != null) {
                    uid = record.accountName;
                    token = record.accessToken;
                    type = record.currentType;
                    types = record.loginTypes;
                }
                TaskNavigator.openUserCenter(activity, new TransmissionData.UserCenterData(gameId, uid, token, type, types, loginCallback));
            }
        });
    }

    /**
     * Opens the account switch screen without reading any stored record.
     */
    public void presentAccountSwitch(final MpayLoginCallback loginCallback) throws Exception {
        MpayAppInstance.getInstance().login(activity, gameId, loginCallback, new MpayAppInstance.ApiRunnable(MpayAppInstance.ApiName.OPEN_SWITCH_CENTER) {
            @Override
            public void run() {
                TaskNavigator.openSelectSwitch(activity, new TransmissionData.SelectSwitchData(gameId, false, loginCallback));
            }
        });
    }
}

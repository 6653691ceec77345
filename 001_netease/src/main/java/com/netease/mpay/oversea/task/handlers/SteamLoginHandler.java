/*
 * Runs Steam login in a web view. startSteamLogin launches the activity with the web data;
 * onCreate chooses a login callback; the page hands the login JSON to onUserLogin, which validates
 * it and passes it to that callback. The default callback saves a new STEAM record linked to the
 * previous one and finishes with a login result. The mismatch variant first compares the returned
 * user with the stored account name; on a difference it asks whether to retry or to accept the new
 * account. Back and close both cancel: in the LOGIN scene by showing an error and finishing the
 * activity, otherwise by finishing with a cancel result.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.common.Tag.TagBuilder;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.storage.module.TokenInfo;
import com.netease.mpay.oversea.storage.store.DeviceInfoStore;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.TaskNavigator;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseLoginRequest;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.DeviceUserRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.AlertDialogHelper;

public class SteamLoginHandler extends WebHandler {

    /**
     * Assigned in onCreate; onUserLogin and the retry button in handleAccountConflict dereference
     * it, so they rely on onCreate having run first.
     */
    private LoginCallbackHandler callback;

    public SteamLoginHandler(Activity activity) {
        super(activity);
    }

    /**
     * When the identity is empty it falls back to the device user id, and the login name comes
     * from the stored record or stays null. For example, buildFaqUrl(null, 7) sends the device
     * user id with source code 7.
     */
    private String buildFaqUrl(String accountIdentity, int sourceCode) {
        String account = accountIdentity;
        if (TextUtils.isEmpty(account)) {
            TokenInfo tokenInfo = new DeviceInfoStore(activity, webData.gameId).getDeviceInfo();
            if (tokenInfo != null) {
                account = tokenInfo.userId;
            }
        }
        String loginName = null;
        LoginRecord loginRecord = new Storage(activity, webData.gameId).loginRecordStore().getLoginRecord();
        if (loginRecord != null) {
            loginName = loginRecord.accountName;
        }
        return DeviceUserRequest.ClientErrorRequest.fetchClientUrl(activity, webData.gameId, account, loginName, sourceCode);
    }

    public static void startSteamLogin(Activity activity, TransmissionData.WebData webData) {
        Intent intent = new Intent();
        // The web data travels under the extra key "data".
        intent.putExtra("data", webData);
        MpayActivity.launchSteamLogin(activity, intent);
    }

    private class DefaultLoginCallback implements LoginCallbackHandler {

        @Override
        public BaseRequest.Scene getScene() {
            return webData.scene;
        }

        @Override
        public void onLoginSuccess(String accountIdentity, ProviderInfoResponse provider, boolean exists) {
            // The current record is read before the new one is built, so withPrevious can link it;
            // the save that follows replaces it as the stored record.
            LoginRecord currentRecord = new Storage(activity, webData.gameId).loginRecordStore().getLoginRecord();
            LoginRecord record = new LoginRecord.LoginRecordBuilder(provider.userId, provider.token,
                    provider.loginToken, provider.account, LoginType.STEAM, provider.loginTypes)
                    .withPrevious(currentRecord).withScene(webData.scene).build();
            new Storage(activity, webData.gameId).loginRecordStore().saveLoginRecord(record);

            // The result carries the saved record's accountName and email along with the
            // provider's login types.
            finishHandler.finish(
                    new FinishActivityHandler.LoginResult(webData.scene,
                            accountIdentity, record.accountName, record.email, record.loginTypes),
                    webData.getCallback());
        }

        @Override
        public void beginLogin() {
            // Clearing history first means back presses after a restart cannot return to pages
            // from the failed attempt.
            webView.clearHistory();
            webView.loadUrl(webData.url);
        }

        @Override
        public void onLoginError(ServerApiCallback.ErrCode errCode, ApiError error) {
            // Every error, whatever its errCode, ends as a cancel result in the web data's scene.
            finishHandler.finish(new FinishActivityHandler.CancelResult(webData.scene, error),
                    webData.getCallback());
        }
    }

    private class AccountMismatchCallback extends DefaultLoginCallback {
        @Override
        public void onLoginSuccess(String accountIdentity, final ProviderInfoResponse provider, final boolean exists) {
            if (account.accountName.equals(provider.userId)) {
                super.onLoginSuccess(accountIdentity, provider, exists);
            } else {
                TokenInfo tokenInfo = new Storage(activity, webData.gameId).deviceInfoStore().getDeviceInfo();
                handleAccountConflict(tokenInfo.userId, provider, exists);
            }
        }
    }

    /**
     * Confirming restarts the web login through the callback. Cancelling opens a second dialog
     * with the new-account tips and the FAQ link, and accepting there saves the Steam record and
     * finishes, just as the default success path does.
     */
    private void handleAccountConflict(final String accountIdentity, final ProviderInfoResponse provider, final boolean exists) {
        String faqUrl = buildFaqUrl(accountIdentity, 1);
        String message = activity.getString(R.string.netease_mpay_oversea__login_reselect_account);
        String confirmLabel = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
        String cancelLabel = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);
        new AlertDialogHelper(activity).showChoiceDialog(message, confirmLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.beginLogin();
            }
        }, cancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The builder only wraps the tips string; the error message is that text
                // unchanged.
                StringBuilder stringBuilder = new StringBuilder(activity.getString(R.string.netease_mpay_oversea__login_new_account_tips));
                ApiError error = new ApiError(stringBuilder.toString());
                error.faqUrl = buildFaqUrl(accountIdentity, 1);
                new AlertDialogHelper(activity).showConflict(error, new AlertDialogHelper.ConflictCallback() {
                    @Override
                    public void onConflict() {
                        LoginRecord currentRecord = new Storage(activity, webData.gameId).loginRecordStore().getLoginRecord();
                        LoginRecord record = new LoginRecord.LoginRecordBuilder(provider.userId, provider.token,
                                provider.loginToken, provider.account, LoginType.STEAM, provider.loginTypes)
                                .withPrevious(currentRecord).withScene(webData.scene).build();
                        new Storage(activity, webData.gameId).loginRecordStore().saveLoginRecord(record);

                        // Unlike the default path, this result carries the provider's userId and
                        // loginToken.
                        finishHandler.finish(
                                new FinishActivityHandler.LoginResult(webData.scene,
                                        accountIdentity, provider.userId, provider.loginToken, provider.loginTypes),
                                webData.getCallback());
                    }
                });
            }
        }, faqUrl, false);
    }

    @Override
    protected void closeWithCancel() {
        cancelLogin();
    }

    private void cancelLogin() {

        TagBuilder tagBuilder = new TagBuilder(webData.gameId).withLabelRes(activity, R.string.netease_mpay_oversea__login_steam_cancel);
        ApiError error = new ApiError(tagBuilder.build().getValue());
        // In the LOGIN scene the error goes to TaskNavigator.showError with code 1002 and the
        // activity is finished here directly; other scenes finish through finishHandler with a
        // cancel result.
        if (webData.scene == BaseRequest.Scene.LOGIN) {
            TaskNavigator.showError(activity, null, 1002, error, webData.getCallback());
            activity.finish();
        } else {
            FinishActivityHandler.CancelResult result = new FinishActivityHandler.CancelResult(webData.scene, error);
            finishHandler.finish(result, webData.getCallback());
        }
    }

    @Override
    public boolean onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            cancelLogin();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mismatch check is used only for a LOGIN-scene account that has a name but no access
        // token; every other case, including a null account, uses the default callback.
        if (account != null && TextUtils.isEmpty(account.accessToken)
                && !TextUtils.isEmpty(account.accountName)
                && webData.scene == BaseRequest.Scene.LOGIN) {
            callback = new AccountMismatchCallback();
        } else {
            callback = new DefaultLoginCallback();
        }
    }

    @Override
    public void onUserLogin(String json) {
        Logging.log("QA", "onUserLogin:" + json);
        ProviderInfoResponse providerInfoResponse = BaseLoginRequest.parseLoginJson(json);
        // A parse that yields null, or a response without token or user id, goes to onLoginError
        // with ERR_DEFAULT and a FAQ URL built with source code 7. The return keeps the success
        // path from running.
        if (providerInfoResponse == null || TextUtils.isEmpty(providerInfoResponse.token)
                || TextUtils.isEmpty(providerInfoResponse.userId)) {
            String tagLabel = activity.getString(R.string.netease_mpay_oversea__login_steam_connect_err);
            TagBuilder tagBuilder = new TagBuilder(webData.gameId)
                    .withLabel(tagLabel).withDetailId(activity, null);
            ApiError error = new ApiError(tagBuilder.build().getValue());
            error.faqUrl = buildFaqUrl(null, 7);
            callback.onLoginError(ServerApiCallback.ErrCode.ERR_DEFAULT, error);
            return;
        }
        TokenInfo tokenInfo = new Storage(activity, webData.gameId).deviceInfoStore().getDeviceInfo();
        // The device user id is the identity, and exists is passed as false on this path.
        callback.onLoginSuccess(tokenInfo.userId, providerInfoResponse, false);
    }
}

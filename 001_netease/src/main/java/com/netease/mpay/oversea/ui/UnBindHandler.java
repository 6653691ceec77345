/*
 * Receives the result of an unbind API call and reports it to an UnBindCallback. On success it
 * rebuilds the User from the current account stored for accountId, plus that account's cached
 * profile. A login result builds the User from the returned login data instead. Failure and logout
 * are passed through, and alerts are shown as a confirm dialog whose listener gets the code and
 * error. Every callback path does nothing when callback is null.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.ResUtils;
import com.netease.mpay.oversea.UnBindCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.account.AccountManager;
import com.netease.mpay.oversea.api.model.UnbindResult;
import com.netease.mpay.oversea.data.AccountStorage;
import com.netease.mpay.oversea.data.cache.ProfileStorage;
import com.netease.mpay.oversea.data.model.Account;
import com.netease.mpay.oversea.data.model.LoginType;
import com.netease.mpay.oversea.data.model.ProfileInfo;
import com.netease.mpay.oversea.error.ApiError;
import com.netease.mpay.oversea.network.ApiContext;
import com.netease.mpay.oversea.network.callback.ApiCallback;
import com.netease.mpay.oversea.network.data.login.LoginResult;
import com.netease.mpay.oversea.widget.dialog.ConfirmDialog;

class UnBindHandler extends ApiCallback<UnbindResult> {
    final UnBindCallback callback;
    final Activity hostActivity;
    final String accountId;

    /**
     * accountId goes to the superclass, while accountId2 is kept in the field and used for the
     * storage lookups in onSuccess.
     */
    UnBindHandler(Activity ctx, String accountId, ApiContext callbackHolder, UnBindCallback callback, Activity hostActivity, String accountId2) {
        super(ctx, accountId, callbackHolder);
        this.callback = callback;
        this.hostActivity = hostActivity;
        this.accountId = accountId2;
    }

    @Override
    public void onLogout(ApiError error) {
        if (this.callback != null) {
            this.callback.onLogout();
        }
    }

    @Override
    public void onFailure(ApiError error) {
        if (this.callback != null) {
            // Failures always report code 10001 together with the error's message.
            this.callback.onFailure(10001, error.message);
        }
    }

    @Override
    public void onSuccess(UnbindResult response) {
        if (this.callback != null) {
            // Reads the account that storage marks as current, not one from the response, so
            // storage must already reflect the unbind.
            Account account = new AccountStorage(this.hostActivity, this.accountId).accounts().getCurrent();
            ProfileInfo profile = ProfileStorage.open(this.hostActivity, this.accountId).getProfile();
            // A missing cached profile yields an empty name rather than null.
            this.callback.onSuccess(new User(account.uid, account.token, AccountManager.getInstance().getAccountInfo(account.uid, account.loginType), account.loginType.getId(), profile == null ? "" : profile.name, account.detail, account.extra, LoginType.convert(account.rawType)));
        }
    }

    @Override
    public void onLoginResult(String username, LoginResult loginInfo) {
        if (this.callback != null) {
            // Account info is null here, and the name comes from the username argument instead of
            // a stored profile.
            this.callback.onSuccess(new User(loginInfo.uid, loginInfo.token, null, loginInfo.loginType.getId(), username, loginInfo.detail, loginInfo.extra, LoginType.convert(loginInfo.rawType)));
        }
    }

    @Override
    public void onAlert(int errorCode, ApiError error) {
        // The dialog has a single confirm button whose label is read from resources.
        ConfirmDialog.create(this.hostActivity, error.message, ResUtils.getString(this.hostActivity, R.string.netease_mpay_oversea__confirm_sure), new UnBindConfirmListener(this, errorCode, error)).show();
    }

    private int mapErrorCode(int errorCode) {
        if (errorCode != 10007) {
            switch (errorCode) {
                case 10002:
                case 10003:
                    break;
                case 10004:
                    return 3001;
                default:
                    return 3005;
            }
        }
        return 3002;
    }
}

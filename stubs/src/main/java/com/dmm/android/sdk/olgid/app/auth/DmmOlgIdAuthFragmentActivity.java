// Stand-in for the DMM OLG ID SDK's login screen
// (com.dmm.android.sdk.olgid.app.auth.DmmOlgIdAuthFragmentActivity; its presence is what
// PlatformChecks.isDmmAvailable looks for): with DmmOlgId.deviceAccount set, the SDK is logged in
// as that OLG ID and the result is RESULT_OK; else RESULT_CANCELED.
package com.dmm.android.sdk.olgid.app.auth;

import android.content.Intent;

import com.dmm.android.sdk.olgid.DmmOlgId;

import standin.SignInScreen;

public class DmmOlgIdAuthFragmentActivity extends SignInScreen {
    @Override
    protected Intent answer() {
        String account = DmmOlgId.deviceAccount;
        if (account == null) {
            return null;
        }
        DmmOlgId.getInstance().onLoggedIn(account);
        return new Intent();
    }
}

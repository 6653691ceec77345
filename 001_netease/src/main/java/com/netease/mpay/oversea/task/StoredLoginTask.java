/*
 * Renews a saved login by sending the stored record's access token, account name and login type to
 * the server, then saves a fresh login record built from the reply. The new record keeps the old
 * login type and auto-login flag and links the old record as its previous one.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.SdkTokenRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

public class StoredLoginTask extends AbstractLoginTask {
    /**
     * Must be non-null, because doFetch reads its token, name, type and autoLogin flag.
     */
    private final LoginRecord account;

    public StoredLoginTask(Activity context, String gameId, @NonNull LoginRecord account, ResultListener callback) {
        super(context, gameId, false, false, callback);
        this.account = account;
    }

    @Override
    protected ProviderInfoResponse doFetch(RequestContext context) throws ApiCallException {
        ServerApi<ProviderInfoResponse> api = new ServerApi<ProviderInfoResponse>(mActivity, mGameId);
        SdkTokenRequest request = new SdkTokenRequest(context.accountInfo.userId,
                account.accessToken, account.accountName, account.currentType);

        ProviderInfoResponse accountInfo = api.fetch(request);

        // update storage (save account info)
        LoginRecord newAccount = new LoginRecord
                .LoginRecordBuilder(accountInfo.userId,
                accountInfo.token,
                accountInfo.loginToken,
                accountInfo.account,
                account.currentType,
                accountInfo.loginTypes)
                .withPrevious(account)
                .build();
        // The autoLogin flag is carried over explicitly after build, so a refresh keeps the user's
        // auto-login choice.
        newAccount.autoLogin = account.autoLogin;

        context.storage.loginRecordStore().saveLoginRecord(newAccount);
        return accountInfo;
    }
}

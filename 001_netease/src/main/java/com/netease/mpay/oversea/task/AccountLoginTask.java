/*
 * Sends an account-unbind request for a given user id, access token and login type, then rewrites
 * the stored login record from the server's reply. The nested Builder collects the constructor
 * arguments plus an optional callback, and build() creates the task, which shows a loading dialog
 * while it runs. When the task runs, perform delegates to fetchAccount. That method needs stored
 * token info (for the caller's own user id) and a stored login record to exist already. The
 * response it returns becomes the task's result.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.UnbindAccountRequest;
import com.netease.mpay.oversea.task.modules.response.LoginTypeListResponse;
import com.netease.mpay.oversea.widget.LoadingDialog;

public class AccountLoginTask extends GenericCallbackTask<LoginTypeListResponse> {
    private String userId;
    private String accessToken;
    private LoginType loginType;


    public AccountLoginTask(Activity context, String gameId,
                          String userId, String accessToken, LoginType loginType,
                          TaskCallback<LoginTypeListResponse> callback) {
        super(context, gameId, callback);

        super.setProgress(LoadingDialog.create(context, false));

        this.userId = userId;
        this.accessToken = accessToken;
        this.loginType = loginType;
    }

    /**
     * The request pairs the user id from the stored token info with the target userId, accessToken
     * and loginType.getCode(). If the fetch throws, the exception propagates and storage is
     * untouched, because the record is written only after a successful reply.
     */
    protected LoginTypeListResponse fetchAccount(TaskContext context) throws ApiCallException {
        ServerApi<LoginTypeListResponse> api = new ServerApi<LoginTypeListResponse>(mActivity, mGameId);
        UnbindAccountRequest request = new UnbindAccountRequest(context.loadTokenInfo().userId,
                userId, accessToken, loginType.getCode());

        LoginTypeListResponse accountInfo = api.fetch(request);

        // update storage (save account info)
        LoginRecord current = context.storage.loginRecordStore().getLoginRecord();
        // The new record keeps the stored account name, access token, email and current type. It
        // takes the name and the login-type list from the response, links the old record as
        // previous and records loginType. A null stored record throws here.
        LoginRecord account = new LoginRecord
                .LoginRecordBuilder(current.accountName,
                current.accessToken,
                current.email,
                accountInfo.getName(),
                current.currentType,
                accountInfo.getLoginTypes())
                .withPrevious(current)
                .withLoginType(loginType)
                .build();
        context.storage.loginRecordStore().saveLoginRecord(account);
        return accountInfo;
    }

    @Override
    protected Object perform(TaskContext context) throws ApiCallException {
        return fetchAccount(context);
    }

    public static class Builder {

        private String gameId;
        private Activity activity;
        private String userId;
        private String accessToken;
        private LoginType loginType;
        private TaskCallback<LoginTypeListResponse> callback;

        /**
         * Every required value is taken up front. The callback is the only optional part, and
         * build() passes null when setCallback was never called.
         */
        public Builder(Activity activity, String gameId, String userId, String accessToken, LoginType loginType){
            this.gameId = gameId;
            this.activity = activity;
            this.userId = userId;
            this.accessToken = accessToken;
            this.loginType = loginType;

        }

        public Builder setCallback(TaskCallback<LoginTypeListResponse> callback){
            this.callback = callback;
            return this;
        }

        public AccountLoginTask build(){
            return new AccountLoginTask(activity, gameId, userId, accessToken, loginType, callback);
        }
    }

}

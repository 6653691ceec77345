/*
 * Base class for the background re-login handlers, plus the dispatcher that picks one. startLogin
 * chooses a handler from the record's current login type, the app config and platform checks, then
 * starts a LoginAsyncTask. Its doInBackground calls the handler's login, and its onPostExecute
 * routes the StInfo result to onSucceeded or onFailed. Subclasses implement login from
 * LoginStrategy as a blocking call, because it already runs on the task's background thread.
 */
package com.netease.mpay.oversea.task.login;

import android.app.Activity;
import android.os.AsyncTask;

import com.netease.mpay.oversea.MpayAppInstance;
import com.netease.mpay.oversea.common.PlatformChecks;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.DataStructure;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.handlers.TransmissionData;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

public abstract class LoginHandler implements LoginStrategy{
    protected Activity activity;
    protected TransmissionData.LoginData loginData;
    protected LoginRecord account;


    public LoginHandler(Activity activity, TransmissionData.LoginData loginData, LoginRecord account){
        this.activity = activity;
        this.loginData = loginData;
        this.account = account;
    }

    /**
     * Starts a background re-login for the record's login type.
     * @return whether a handler for that type was available and started
     */
    public static boolean startLogin(Activity activity, TransmissionData.LoginData loginData, LoginRecord account){
        boolean hasLogin = false;
        LoginHandler handler = null;
        // account must be non-null, because its type is read directly. Google, Facebook and
        // Twitter also need that type enabled in the app config and the platform available; guest
        // needs neither. DMM, Steam and any other type leave handler null, so nothing starts and
        // false is returned. Example: a GOOGLE record on a device without Play Games returns
        // false.
        if(account.currentType.equals(LoginType.GOOGLE)
                && MpayAppInstance.getInstance().getAppConfig().isLoginEnabled(LoginType.GOOGLE)
                && PlatformChecks.isGooglePlayServicesAvailable(activity)
                && PlatformChecks.isPlayGamesAvailable(activity)){
            // Creating GoogleLogin already starts its API client connecting, before the async task
            // has run.
            handler = new GoogleLogin(activity, loginData, account);
        }else if(account.currentType.equals(LoginType.FACEBOOK)
                && MpayAppInstance.getInstance().getAppConfig().isLoginEnabled(LoginType.FACEBOOK)
                && PlatformChecks.isFacebookAvailable()){
            handler = new FacebookLogin(activity, loginData, account);
        }else if(account.currentType.equals(LoginType.TWITTER)
                && MpayAppInstance.getInstance().getAppConfig().isLoginEnabled(LoginType.TWITTER)
                && PlatformChecks.isTwitterAvailable(activity)){
            handler = new TwitterLogin(activity, loginData, account);
        }else if(account.currentType.equals(LoginType.GUEST)){
            handler = new GuestLogin(activity, loginData, account);
        }else if(account.currentType.equals(LoginType.DMM)){
            handler = null;
        }else if(account.currentType.equals(LoginType.STEAM)){
            handler = null;
        }
        if(handler != null){
            LoginAsyncTask task = new LoginAsyncTask(activity, loginData, account, handler);
            task.execute();
            // true means a login was started, not that it succeeded; the outcome arrives later
            // through the handler's callbacks.
            hasLogin = true;
        }
        return hasLogin;
    }

    public abstract void onFailed(ServerApiCallback.ErrCode errCode, ApiError apiError);

    public abstract void onSucceeded();

    /**
     * Keeps the same activity, login data and record as the handler, so it can rewrite the record
     * on ERR_ACCOUNT_CHANGED.
     */
    public static class LoginAsyncTask extends AsyncTask<Void, Integer, DataStructure.StInfo<ProviderInfoResponse>>{
        protected Activity activity;
        protected TransmissionData.LoginData loginData;
        protected LoginRecord account;
        private LoginHandler loginHandler;

        public LoginAsyncTask(Activity activity, TransmissionData.LoginData loginData, LoginRecord account, LoginHandler loginHandler){
            this.loginHandler = loginHandler;
            this.activity = activity;
            this.loginData = loginData;
            this.account = account;
        }

        protected DataStructure.StInfo<ProviderInfoResponse> runLogin(Void... voids){
            return loginHandler.login();
        }
        /**
         * Called from onPostExecute, so it runs on the UI thread after login returns. Any error
         * code other than ERR_ACCOUNT_CHANGED goes straight to onFailed.
         */
        protected void handleResult(DataStructure.StInfo<ProviderInfoResponse> stInfo){
            if(stInfo.success == true){
                loginHandler.onSucceeded();
            }else if(stInfo.errCode == ServerApiCallback.ErrCode.ERR_ACCOUNT_CHANGED){
                // the account changed elsewhere: stop logging it in automatically
                account.autoLogin = false;
                // The record passed to startLogin is saved with autoLogin false before onFailed is
                // called, so the flag is stored even though the handler only receives the error.
                Storage storage = new Storage(activity, loginData.gameId);
                storage.loginRecordStore().saveLoginRecord(account);
                loginHandler.onFailed(stInfo.errCode, stInfo.errData);
            }else{
                loginHandler.onFailed(stInfo.errCode, stInfo.errData);
            }
        }

        @Override
        protected DataStructure.StInfo<ProviderInfoResponse> doInBackground(Void... voids) {
            return runLogin(voids);
        }

        @Override
        protected void onPostExecute(DataStructure.StInfo<ProviderInfoResponse> stInfo) {
            handleResult(stInfo);
        }
    }
}

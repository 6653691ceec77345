/*
 * Keeps one process-wide coordinator for login entry points: it throttles repeated calls per API
 * name, checks the device clock once before the first config fetch, fetches the login config, runs
 * the requested action and then may start a background host speed test. Shared state is the cached
 * appConfig, the per-key call times and the validating flag, together with static fields in
 * AppConfig and NetConsts. init is expected before login, because it sets region, language,
 * network constants and AppConfig.currentHost from the stored host record. The speed test writes
 * its chosen host to Storage and AppConfig.currentHost, and the next init reads it back.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.SessionRecord;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.ConfigFetchTask;
import com.netease.mpay.oversea.task.TaskNavigator;
import com.netease.mpay.oversea.task.handlers.DialogHandler;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.response.LoginConfigResponse;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NetConsts;
import com.netease.mpay.oversea.task.net.NetUtils;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.tools.Utils;
import com.netease.mpay.oversea.widget.LoadingDialog;

import java.util.HashMap;

public class MpayAppInstance {
    private static MpayAppInstance instance;
    /**
     * Maps an API key to the SystemClock.elapsedRealtime() of its last accepted call; reset
     * replaces it with an empty map.
     */
    private HashMap<String,Long> lastCallTimes;
    private String appId; //最初传下来的appId
    /**
     * True while a LoginValidateTask is in flight; a login arriving then skips the clock check and
     * goes straight to startLogin.
     */
    private boolean validating = false;

    public enum ApiName {
        LOGIN,
        OPEN_BIND_CENTER,
        OPEN_SWITCH_CENTER,
        OPEN_USER_CENTER,
        BIND_GOOGLE,
        UNBIND
        ;
        /**
         * The constant name is the key that allowCall uses for throttling.
         */
        String getKey()
        {
            return name();
        }
    }

    /**
     * Wraps the action to run once config is loaded; a null apiName gives a null key, which turns
     * throttling off for that call.
     */
    public static abstract class ApiRunnable implements Runnable {
        ApiName apiName;
        ApiRunnable(ApiName apiName)
        {
            this.apiName = apiName;
        }
        String getApiKey()
        {
            return apiName != null ? apiName.getKey() : null;
        }
    }

    /**
     * Null until a config fetch succeeds, and again after reset; login uses null to decide whether
     * a fetch is needed.
     */
    private LoginConfigResponse appConfig;

    private MpayAppInstance(){
        reset();
    }

    /**
     * Created lazily under the class lock; the same lock guards init.
     */
    public static MpayAppInstance getInstance(){
        synchronized (MpayAppInstance.class){
            if (instance == null){
                instance =  new MpayAppInstance();
            }
        }
        return instance;
    }

    /**
     * Shows a loading dialog, checks on a background thread whether the local date is correct,
     * then dismisses the dialog on the UI thread. A correct date leads straight to startLogin; a
     * wrong one shows an error dialog, and startLogin still runs once the user confirms.
     */
    class LoginValidateTask extends AsyncTask<Void, Void, Boolean>{
        private Activity activity;
        private String appId;
        private ApiRunnable apiAction;
        private MpayLoginCallback callback;

        public LoginValidateTask(@NonNull final Activity activity, @NonNull final String appId, final ApiRunnable apiAction, @NonNull final MpayLoginCallback callback){
            this.activity = activity;
            this.appId = appId;
            this.apiAction = apiAction;
            this.callback = callback;
        }


        LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = LoadingDialog.create(activity,false);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return NetUtils.isLocalDateCorrectAtRequest();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first, so while appConfig is still null a later login runs the clock check
            // again.
            validating = false;
            if(loadingDialog != null && loadingDialog.isShowing()){
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            if(success){
                startLogin(activity, appId, apiAction, callback);
            } else {
                ApiError error = new ApiError(11,R.string.netease_mpay_oversea__login_validate_time_error,
                        activity.getString(R.string.netease_mpay_oversea__login_validate_time_error));
                TaskNavigator.showErrorWithListener(activity, appId, 1001, error, new DialogHandler.Listener(){
                    @Override
                    public void onConfirm() {
                        Log.d("onDialogDismiss","onDialogDismiss");
                        startLogin(activity, appId, apiAction, callback);
                    }
                });
            }
        }
    }

    /**
     * Passes the current appConfig, possibly null, to ConfigFetchTask. On success it caches the
     * config, runs the action and may start the speed test; on failure it reports through
     * TaskNavigator to the callback.
     */
    private void startLogin(@NonNull final Activity activity, @NonNull final String appId, final ApiRunnable apiAction, @NonNull final MpayLoginCallback callback){
        new ConfigFetchTask(activity, appId, false, appConfig, new ServerApiCallback() {
            public void onConfigLoaded(LoginConfigResponse config) {
                appConfig = config;
                if (apiAction != null) {
                    apiAction.run();
                }
                if(!AppConfig.skipSpeedTest) {
                    Storage storage = new Storage(activity, appId);
                    SessionRecord record = storage.getHostStore().getCurrentHost();
                    // The speed test runs only when no host is stored, the stored version differs
                    // from the server list version, or the stored timestamp has passed; that
                    // timestamp is an expiry time set by runSpeedTest.
                    if (record == null
                            || !record.version.equals(appConfig.serverList.version)
                            || System.currentTimeMillis() > record.timestamp) {
                        //只有本地没有有效缓存才调网络
                        new SpeedTestThread(activity, appId).start();
                    }
                }
            }

            @Override
            public void onFailure(ServerApiCallback.ErrCode code, ApiError apierror) {
                // The stored host is cleared only while the network is up, so a failure while
                // offline keeps the previous host.
                if (Utils.Network.isNetworkConnected(activity)) { //网络正常才执行清除
                    Storage storage = new Storage(activity, appId);
                    storage.getHostStore().removeCurrentHost();
                    AppConfig.currentHost = AppConfig.defaultHost;
                }
                TaskNavigator.showError(activity,appId, 1001,apierror,callback);
            }

            @Override
            public void onSuccess(Object o) {
                // Casts the generic result and shares the onConfigLoaded path.
                onConfigLoaded((LoginConfigResponse) o);
            }
        }).execute();
    }

    /**
     * 简单的限流实现，检测是否短时间频繁进入某些入口
     */
    private boolean allowCall(ApiName apiName) {
        // The window is measured from the last accepted call, since rejected calls do not update
        // the time. Example: accepted at 10000 ms, next at 11500 gives 1500 < 2000, rejected; next
        // at 12100 gives 2100, accepted. elapsedRealtime is monotonic, so wall-clock changes do
        // not affect it.
        String key = apiName == null ? null : apiName.getKey();
        if (TextUtils.isEmpty(key)) {
            return true;
        }
        Long lastCallTime = lastCallTimes.get(key);
        if (lastCallTime != null && SystemClock.elapsedRealtime() - lastCallTime < 2000) {
            Logging.log("Enter " + key + " too frequent");
            return false;
        }
        lastCallTimes.put(key, SystemClock.elapsedRealtime());
        return true;
    }

    /**
     * Runs on every init and points the network time URL at the default host, with 15 s connection
     * and socket timeouts.
     */
    private void configureNetwork() {
        NetConsts.GET_NETWORK_TIME_URL = AppConfig.defaultHost + "/version";
        NetConsts.NETWORK_CONNECTION_TIMEOUT = 15000;
        NetConsts.NETWORK_SOCKET_TIMEOUT = 15000;
    }
    //测速填的HostInfo
    public class SpeedTestThread extends Thread {
        /**
         * Serves as the per-request connect and read timeout, as the penalty for a failed request,
         * and as the starting bound on best latency.
         */
        private final long timeoutMs = 5000;

        private Activity activity;
        private String appId;
        private LoginConfigResponse.Popup hostConfig;

        public SpeedTestThread(@NonNull final Activity activity, String appId) {
            this.activity = activity;
            this.appId = appId;
            // The server list is captured once at construction, so later config changes do not
            // affect a running test.
            this.hostConfig = getAppConfig().serverList;
        }

        private long measureLatency(String host, int count) {
            // At least two requests are made per host.
            if (count < 2) {
                count = 2;
            }
            String speedUrl = host + "/test/echo/" +appId + "/speed";

            long totalLatency = 0;
            for (int i = 0; i < count; i++) {
                // The current millis are appended directly after "/speed" so that each request has
                // a distinct URL.
                String nocacheUrl = speedUrl + System.currentTimeMillis();
                long start = System.currentTimeMillis();
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                try {
                    FetchUrl.fetchUrl(0, nocacheUrl, headers, null, null, (int) timeoutMs, (int) timeoutMs);
                } catch (FetchUrl.FetchUrlException e) {
                    // A failed request counts as a full timeout. Example: 120 ms, failure, 180 ms
                    // gives (120 + 5000 + 180) / 3 = 1766.
                    totalLatency += timeoutMs;
                    continue;
                }
                long end = System.currentTimeMillis();
                totalLatency += end - start;
            }
            return totalLatency / count;
        }

        protected Void runSpeedTest() {
            Logging.log("========TestSpeed=========");
            long best = timeoutMs;
            String foundApi = null;
            if (hostConfig.domains.isEmpty()) {
                foundApi = AppConfig.defaultHost;
            } else if (hostConfig.domains.size() == 1) {
                foundApi = hostConfig.domains.get(0);
                if(!foundApi.contains("https://") && !foundApi.contains("http://")) {
                    foundApi = AppConfig.defaultHost;
                }
            } else {
                // Only domains with a scheme are measured, three requests each. Because of <=, a
                // later host with equal latency wins. An average exactly equal to the timeout, as
                // when all requests failed, selects the default host while best stays 5000.
                for (String api : hostConfig.domains) {
                    if(api.contains("https://") || api.contains("http://")) {
                        long latency = measureLatency(api, 3);
                        if (latency <= best) {
                            best = latency;
                            foundApi = latency == timeoutMs ? AppConfig.defaultHost : api;
                        }
                    }
                }
            }

            // foundApi is still null only when no measured domain came in under the timeout bound.
            if (!TextUtils.isEmpty(foundApi)) {
                SessionRecord record = new SessionRecord();
                // Stores an expiry, not a creation time: expire is in seconds, so 3600 means one
                // hour from now.
                record.timestamp = System.currentTimeMillis() + hostConfig.expire * 1000L;
                record.version = hostConfig.version;
                record.host = foundApi;
                record.region = AppConfig.region == null ? AppConfig.defaultRegionName : AppConfig.region.name();
                Storage storage = new Storage(activity, appId);
                storage.getHostStore().addOrUpdateHost(record);
            } else{
                // Without a result the stored host is dropped and the default host is used.
                Storage storage = new Storage(activity, appId);
                storage.getHostStore().removeCurrentHost();
                foundApi = AppConfig.defaultHost;

            }
            // Updated on both branches, so the fastest or fallback host takes effect for later
            // requests.
            AppConfig.currentHost = foundApi;
            Logging.log("QA", "TestSpeed:\n"
                    + "best Host:" + foundApi
            );
            return null;
        }

        @Override
        public void run() {
            runSpeedTest();
        }
    }

    public void init(Activity activity, String appId, MpayConfig.GameRegion region,MpayConfig.GameLanguage language){
        synchronized (MpayAppInstance.class) {
            // The cache is kept only when the region is unchanged and the language is either
            // omitted or unchanged; otherwise reset drops appConfig and throttle times.
            if(region == AppConfig.region && (language == null || language == AppConfig.language)) {
                //区域和语言未变，保留缓存
            }else{
                reset();
            }

            configureNetwork();

            AppConfig.setRegion(region);

            if(language != null){
                AppConfig.language = language;
            }

            this.appId = appId;

            Storage storage = new Storage(activity, appId);
            SessionRecord record = storage.getHostStore().getCurrentHost();
            // With no stored speed-test host, requests go to the default host until a test
            // completes.
            if (record == null || TextUtils.isEmpty(record.host)) { //没有测速结果
                AppConfig.currentHost = AppConfig.defaultHost;
            } else {
                AppConfig.currentHost = record.host;
            }
        }
    }

    public void login(Activity activity,
                      String appId,
                      MpayLoginCallback loginCallback, ApiRunnable apiAction) throws Exception {
        Logging.log("Enter " + (apiAction != null ? apiAction.getApiKey() : null));
        if (loginCallback == null) {
            // A null callback throws, because every other outcome is reported through it.
            throw new Exception("LoginCallback is null");
        }
        if (activity == null || activity.isFinishing()) {
            loginCallback.onFailure(1005, "Activity is null or Activity is finishing");
            return;
        }
        // A throttled call reports 1005 with an empty message and starts nothing.
        if (!allowCall(apiAction != null ? apiAction.apiName : null)) {
            //限流
            loginCallback.onFailure(1005, "");
        } else if (appConfig == null) {
            if (validating) {
                startLogin(activity,appId, apiAction, loginCallback);
            } else {
                validating = true;
                (new LoginValidateTask(activity, appId, apiAction, loginCallback)).execute();
            }
        } else {
            // With config already cached, the action runs at once on the caller's thread, with no
            // fetch or clock check.
            if (apiAction != null) {
                apiAction.run();
            } else {
                loginCallback.onFailure(1005, "do nothing");
            }
        }
    }

    public void setLanguage(MpayConfig.GameLanguage language){
        // Resets only on a real change of language; null leaves everything as it was.
        if(language != null && language != AppConfig.language) {
            reset();
        }

        if(language !=null) {
            AppConfig.language = language;
        }
    }

    public String getAppId(){
        return appId;
    }

    public LoginConfigResponse getAppConfig() {
        if (appConfig != null) {
            return appConfig;
        }
        // Returns a new empty response each time rather than caching it, so callers never see a
        // shared placeholder.
        return new LoginConfigResponse();
    }

    public void reset() {
        // Leaves validating, appId and the stored host untouched.
        lastCallTimes = new HashMap<String, Long>();
        appConfig = null;
    }
}

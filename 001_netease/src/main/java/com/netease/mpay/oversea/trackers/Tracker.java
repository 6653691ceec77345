/*
 * Wraps an MCount agent as a process-wide tracker for page, click, login, third-party and server
 * API events. init must run first: it stores the context, key and secret, configures the agent and
 * marks the tracker initialized, and logEvent drops events before that. Each agent call looks the
 * agent up again from the stored key and secret. The basicInfo map is pushed to the agent after
 * each change, so later events carry app version, game id, udid and user id. Most track helpers
 * build a parameter map and send it through logEvent with the context stored by init.
 */
package com.netease.mpay.oversea.trackers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.netease.mcount.MCountAgent;
import com.netease.mcount.MCountKeyData;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.account.AccountManager;
import com.netease.mpay.oversea.data.model.LoginType;
import com.netease.mpay.oversea.widget.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class Tracker {

    private static Tracker instance;

    private boolean initialized = false;

    private Context context;
    private String appKey;
    private String secret;

    private final HashMap<String, Object> basicInfo = new HashMap<String, Object>();

    /**
     * Synchronized so that concurrent first calls create only one Tracker.
     */
    public static synchronized Tracker getInstance() {
        if(instance != null){
            return instance;
        }else{
            instance=new Tracker();
            return instance;
        }
    }

    private MCountAgent agent() {
        // A null key is replaced by an empty string before the lookup, so calls made before init
        // still reach an agent.
        if (appKey == null) {
            appKey = "";
        }
        return MCountAgent.getInstance(appKey, secret);
    }

    public void init(Context context, String appKey, String secret, String instanceId, String subAppKey) {
        // Only the first call takes effect, and later calls with other keys are ignored.
        // initialized is set before the agent is configured.
        if (initialized)
            return;

        initialized = true;
        this.context = context;
        this.appKey = appKey;
        this.secret = secret;

        agent().setAppUniqueId(instanceId);
        agent().setSubAppKey(subAppKey);
        agent().setDebugMode(false);

        agent().setMapFileEncryptInDebug(true);
        new MCountKeyData(this.appKey, this.secret, TrackerConsts.TRACKER_URL, TrackerConsts.TRACKER_URL);

        // Runs after the setters above, so the agent starts with the app id, sub key and debug
        // settings already applied.
        agent().init(context, 0, "mcount_mpay_oversea.json");
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecret() {
        return secret;
    }

    public void setAppUniqueId(String instanceId) {
        agent().setAppUniqueId(instanceId);
    }

    public synchronized void setUserId(String userId) {
        // A null userId removes user_id from the shared event fields instead of storing a null
        // value.
        if (userId != null) {
            putBasicInfo("user_id", userId);
        } else {
            removeBasicInfo("user_id");
        }
    }

    public static String getLoginTypeName(LoginType loginType){
        // Types without their own case fall to default and give their numeric id as text; for
        // example, an id of 5 gives "5".
        switch(loginType){
            default:
                return String.valueOf(loginType.getId());
            case QUICK_LOGIN:
                return "quick_login";
            case MORE:
                return "more";
        }
    }

    public final static class LoginTypeNames{
        public final static String QUICK_LOGIN_NAME = getLoginTypeName(LoginType.QUICK_LOGIN);
    }

    public void setBasicInfo(String appVersion, String gameId, String udid) {
        // Clearing drops every earlier key, user_id included, so setUserId has to be called again
        // after this.
        basicInfo.clear();
        basicInfo.put("app_ver", appVersion);
        basicInfo.put("game_id", gameId);
        basicInfo.put("udid", udid);
        agent().setBasicEventInfoMap(basicInfo);
    }

    private void putBasicInfo(String key, Object value) {
        basicInfo.put(key, value);
        agent().setBasicEventInfoMap(basicInfo);
    }

    private void removeBasicInfo(String key) {
        basicInfo.remove(key);
        agent().setBasicEventInfoMap(basicInfo);
    }

    public void logPageSwitch(Context context, String pageName) {
        agent().logPageSwitch(context, pageName);
    }

    public void trackButtonClick(Context context, String pageName, String buttonName) {
        // Nothing is logged when either name is null or empty.
        if (!TextUtils.isEmpty(pageName) && !TextUtils.isEmpty(buttonName)) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", pageName);
            params.put("button_name", buttonName);
            agent().logEvent(context, "click", params);
        }
    }

    public void trackViewClicked(View target, String pageName) {
        agent().trackViewClicked(target, pageName);
    }

    public void trackViewClickedByName(Context context, String buttonName){
        // MpayActivity is tested first because an Activity is itself a ContextWrapper. Other
        // wrappers are unwrapped one base context at a time until an MpayActivity or a non-wrapper
        // is reached; a null context falls through to the error log.
        if(context instanceof MpayActivity){
            MpayActivity mpayActivity = (MpayActivity)context;
            String pageName = mpayActivity.getTrackName(context);
            trackButtonClick(context, pageName, buttonName);
        }else if(context instanceof ContextWrapper){
            Context baseContext = ((ContextWrapper)context).getBaseContext();
            trackViewClickedByName(baseContext, buttonName);
        }else{
            Logger.error("logViewClickedEvent: "+(context != null ? context.getClass().getSimpleName() + " is not MpayActivity" : "context is null"));
        }
    }

    /**
     * Does nothing before init. If no transaction is open, one is started so the event has a
     * transaction id.
     */
    public void logEvent(Context context, String eventName, HashMap<String, Object> eventInfo) {
        if (!initialized) {
            return;
        }

        if (getCurrentTransactionId() == null) {
            agent().startTransaction(context);
        }

        agent().logEvent(context, eventName, eventInfo);
    }

    public String getCurrentTransactionId() {
        if (!initialized) {
            return null;
        }
        return agent().getCurrentTransactionId();
    }

    private void restartTransaction(Context context) {
        // Clearing first makes startTransaction open a new id instead of keeping the current one.
        agent().clearCurrentTransactionId();
        agent().startTransaction(context);
    }

    /**
     * 重置事务后记录接口调用
     */
    public void trackApiEntryWithReset(String switchType){
        // Uses the context stored by init. The restart runs even before init, while the event
        // after it is dropped in that case.
        getInstance().restartTransaction(context);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", switchType);
        getInstance().logEvent(context, "api_entry", params);
    }

    /**
     * 记录接口调用
     */
    public void trackApiEntry(String apiEntryType){
        // Before init, logEvent drops this event.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", apiEntryType);
        getInstance().logEvent(context, "api_entry", params);
    }

    /**
     * record login type, result, account number et.al when login finish
     */
    public void trackLoginFinish(Integer loginType, String result){
        // account_num is the account count at the moment of the call.
        int accountNum = AccountManager.getInstance().getAccountCount();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("result", result);
        // login_type is sent as decimal text and left out when it is null.
        if(null != loginType) {
            params.put("login_type", String.valueOf(loginType));
        }
        params.put("account_num",accountNum);

        getInstance().logEvent(context, "login_finish", params);
    }

    /**
     * 记录登录开始
     */
    public void trackLoginStart(){
        // Sent with null info, so the event has no parameters.
        getInstance().logEvent(context, "login_start", null);
    }

    /**
     * 记录登出行为
     * @param logoutType 登出方式
     */
    public void trackLogout(String logoutType){
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("logout_type", logoutType);
        getInstance().logEvent(context, "logout", params);
    }

    /**
     * 通过third_app point记录三方平台中账号的登录行为
     * @param type 场景
     * @param tag 登录方式
     * @param result 结果
     */
    public void trackThirdApp(String type, LoginType tag, String result, Integer errorCode, String errorMsg, String extraData){
        // Null tags and the TOKEN, QUICK_LOGIN, MORE and INHERIT types are not reported. Null
        // result, error or extra values still go into the map as null entries.
        if(null != tag && tag != LoginType.TOKEN && tag != LoginType.QUICK_LOGIN && tag != LoginType.MORE && tag != LoginType.INHERIT) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("app", Integer.toString(tag.getId()));
            params.put("scene", type);
            params.put("result", result);
            params.put("error_code", errorCode);
            params.put("error_msg", errorMsg);
            params.put("extradata",extraData);
            logEvent(context, "third_app", params);
        }
    }

    /**
     * 记录三方登录调起行为
     */
    public void trackThirdAppStart(String type, LoginType tag){
        // Start events carry a null result and no error fields.
        trackThirdApp(type, tag, null, null, null, null);
    }

    /**
     * 记录三方登录响应的错误
     */
    public void trackThirdAppError(String type, LoginType tag, Integer errorCode, String errorMsg){
        trackThirdApp(type, tag, "error", errorCode, errorMsg, null);
    }

    /**
     * 记录三方登录成功
     */
    public void trackThirdAppSuccess(String type, LoginType tag){
        trackThirdApp(type, tag, "success", null, null, null);
    }

    public void trackThirdAppFail(String type, LoginType tag, Integer errorCode, String errorMsg) {
        trackThirdApp(type, tag, "fail", errorCode, errorMsg, null);
    }

    public void trackLineGame(String lineUserkey, String lineToken, String lineEvent, int lineCode, String lineMsg){
        LoginType type = LoginType.LINE_GAME;
        JSONObject jo=new JSONObject();
        try {
            jo.put("line_token",lineToken);
            jo.put("line_userkey",lineUserkey);
            jo.put("line_event",lineEvent);
            // A null or empty message is sent as an empty string.
            jo.put("line_msg", TextUtils.isEmpty(lineMsg)?"":lineMsg);
            jo.put("line_code",lineCode);
        }catch (Exception e){
        }
        // LINE_GAME is not in the excluded types, so this always reaches logEvent.
        trackAppLogInfo(type, "linegame",jo.toString());
    }

    public void trackAppLogInfo(LoginType tag, String eventTag, String eventDesc){
        // Applies the same type filter as trackThirdApp.
        if(null != tag && tag != LoginType.TOKEN && tag != LoginType.QUICK_LOGIN && tag != LoginType.MORE && tag != LoginType.INHERIT) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("app", Integer.toString(tag.getId()));
            params.put("tag", eventTag);
            params.put("desc", eventDesc);
            logEvent(context, "app_log_info", params);
        }
    }

    /**
     * 接口响应时长、状态
     * @param url 请求地址
     * @param start 请求开始时间
     * @param status 状态
     */
    public void trackServerApi(String url, long start, int status) {
        // start must also come from SystemClock.elapsedRealtime; for example, a start of 10000 and
        // an end of 10250 give a response_time of 250 ms.
        long end = SystemClock.elapsedRealtime();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", url);
        params.put("response_time", end - start);
        params.put("status", status);
        // http_dns is always reported as false.
        params.put("http_dns", false);
        getInstance().logEvent(context, "server_api", params);
    }
}

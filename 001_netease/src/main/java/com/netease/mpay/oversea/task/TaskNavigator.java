/*
 * Gives the task layer one static entry point per screen or dialog. Each method passes its
 * activity and data unchanged to one handler's static starter. The navigator holds no state and
 * adds no checks, so routing a flow to a different handler only means changing the matching method
 * here.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.task.handlers.DialogHandler;
import com.netease.mpay.oversea.task.handlers.DmmLoginHandler;
import com.netease.mpay.oversea.task.handlers.FacebookLoginHandler;
import com.netease.mpay.oversea.task.handlers.GoogleLoginHandler;
import com.netease.mpay.oversea.task.handlers.InheritLoginHandler;
import com.netease.mpay.oversea.task.handlers.LoginHandler;
import com.netease.mpay.oversea.task.handlers.LoginTaskHandler;
import com.netease.mpay.oversea.task.handlers.SelectBindHandler;
import com.netease.mpay.oversea.task.handlers.SteamLoginHandler;
import com.netease.mpay.oversea.task.handlers.SwitchAccountHandler;
import com.netease.mpay.oversea.task.handlers.TransmissionData;
import com.netease.mpay.oversea.task.handlers.TwitterLoginHandler;
import com.netease.mpay.oversea.task.handlers.UserCenterHandler;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.storage.module.LoginRecord;

/** 执行操作导航，使用{@link com.netease.mpay.oversea.task.handlers.LoginHandler}等处理类以及相应的数据模型{@link com.netease.mpay.oversea.task.handlers.TransmissionData}，进行页面跳转以及信息显示 */
public class TaskNavigator {
    public static void openInheritLogin(Activity activity, TransmissionData.InheritLoginData data) {
        InheritLoginHandler.startInheritLogin(activity, data);
    }

    /**
     * Passes false as the second argument. That is the only difference from openLoginQuiet, which
     * passes true.
     */
    public static void openLogin(Activity activity, TransmissionData.LoginData data) {
        LoginHandler.startGuestLogin(activity, false, data);
    }

    /**
     * The login record is forwarded as given, alongside the login data.
     */
    public static void openLoginWithStorage(Activity activity, TransmissionData.LoginData data, LoginRecord record) {
        LoginTaskHandler.start(activity, data, record);
    }

    public static void openSelectBind(Activity activity, TransmissionData.SelectBindData data) {
        SelectBindHandler.start(activity, data);
    }

    public static void openSelectSwitch(Activity activity, TransmissionData.SelectSwitchData data) {
        SwitchAccountHandler.start(activity, data);
    }

    public static void openUserCenter(Activity activity, TransmissionData.UserCenterData data) {
        UserCenterHandler.launch(activity, data);
    }

    /**
     * The web data is handed to SteamLoginHandler.startSteamLogin.
     */
    public static void openWeb(Activity activity, TransmissionData.WebData data) {
        SteamLoginHandler.startSteamLogin(activity, data);
    }

    /**
     * Pairs with showErrorWithListener. Both call DialogHandler.show with the same leading
     * arguments, but this one hands over an MpayLoginCallback and the other a
     * DialogHandler.Listener, which is the form SwitchCallback uses for conflicts.
     */
    public static void showError(Activity activity, String gameId, int errorType, ApiError error, MpayLoginCallback callback) {
        DialogHandler.show(activity, gameId, errorType, error, callback);
    }

    public static void showErrorWithListener(Activity activity, String gameId, int errorType, ApiError error, DialogHandler.Listener listener) {
        DialogHandler.show(activity, gameId, errorType, error, listener);
    }

    /**
     * Same call as openLogin, but with true as the second argument.
     */
    public static void openLoginQuiet(Activity activity, TransmissionData.LoginData data) {
        LoginHandler.startGuestLogin(activity, true, data);
    }

    /**
     * The provider openers here and below all take the same LoginData type, so a caller picks the
     * provider only by which method it calls.
     */
    public static void openGoogleLogin(Activity activity, TransmissionData.LoginData data) {
        GoogleLoginHandler.launch(activity, data);
    }

    public static void openTwitterLogin(Activity activity, TransmissionData.LoginData data) {
        TwitterLoginHandler.launchTwitterLogin(activity, data);
    }

    public static void openFacebookLogin(Activity activity, TransmissionData.LoginData data) {
        FacebookLoginHandler.start(activity, data);
    }

    public static void openDmmLogin(Activity activity, TransmissionData.LoginData data) {
        DmmLoginHandler.launch(activity, data);
    }
}

/*
 * Shows the inherit login web page in a WebViewEx and ends the activity with a login or cancel
 * result. onCreate reads the WebData extra, loads the stored login record and builds a title bar
 * with a close action. It loads the page only when the app config enables INHERIT login, and
 * otherwise finishes with a cancel. loadWebPage first asks for confirmation when switching away
 * from a stored guest account. When the page reports a login through onUserLogin, the parsed
 * response is saved as the new login record, chained to the previous one, and the success dialog's
 * confirm sends a LoginResult to finishHandler with webData's callback.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.netease.mpay.oversea.MpayAppInstance;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.storage.module.TokenInfo;
import com.netease.mpay.oversea.task.modules.request.BaseLoginRequest;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.web.Config;
import com.netease.mpay.oversea.web.WebViewEx;
import com.netease.mpay.oversea.widget.AlertDialogHelper;
import com.netease.mpay.oversea.widget.ConfirmDialogHelper;
import com.netease.mpay.oversea.widget.SingleClickListener;
import com.netease.mpay.oversea.widget.TitleBarView;

public class InheritLoginHandler extends WebHandler {
    /**
     * Scene used for the cancels from the disabled check and from the guest-switch dialog; the
     * title bar's close uses webData.scene instead.
     */
    private static final BaseRequest.Scene inheritScene = BaseRequest.Scene.INHERIT_LOGIN;

    public InheritLoginHandler(Activity activity) {
        super(activity);
    }

    /**
     * The data goes under the "data" key, which onCreate reads back.
     */
    public static void startInheritLogin(Activity activity, TransmissionData.InheritLoginData data) {
        Intent intent = new Intent();
        intent.putExtra("data", data);
        MpayActivity.launchInheritLogin(activity, intent);
    }

    protected void loadWebPage() {
        webView = (WebViewEx) activity.findViewById(R.id.netease_mpay_oversea__webview);
        // Any orientation value other than portrait counts as landscape in the web view config.
        boolean landscape = activity.getResources().getInteger(
                R.integer.netease_mpay_oversea__screen_orientation) != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        webView.regist(activity, new Config(landscape, "a1.11.0", webData.gameId),
                AppConfig.language, this);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        Storage storage = new Storage(activity, webData.gameId);

        LoginRecord storedAccount = storage.loginRecordStore().getLoginRecord();

        // Switching away from a guest account asks for confirmation first.
        if (((TransmissionData.InheritLoginData) webData).switchAccount &&
                storedAccount != null && storedAccount.currentType == LoginType.GUEST) {
            // An empty access token picks the switch-without-login warning, otherwise the
            // logged-in guest warning.
            String title = activity
                    .getString(TextUtils.isEmpty(storedAccount.accessToken)? R.string.netease_mpay_oversea__switch_account_without_login_guest_warnning: R.string.netease_mpay_oversea__login_guest_switch_account_warnning);
            ConfirmDialogHelper alertDialog = new ConfirmDialogHelper(activity);

            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the confirm button loads the page; declining finishes with a cancel,
                    // and the page is never loaded.
                    webView.loadUrl(webData.url);
                }
            };

            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishHandler.finish(new FinishActivityHandler.CancelResult(inheritScene), webData.getCallback());
                }
            };

            alertDialog.show(title, positiveListener, negativeListener);
        } else {
            webView.loadUrl(webData.url);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = activity.getIntent();

        try {
            // A failed or wrong-typed read is logged rather than thrown, and the check below then
            // handles a null webData.
            webData = (TransmissionData.WebData) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }

        // Without data or a URL there is nothing to load, so the handler calls proceed and stops
        // before any layout is set.
        if (webData == null || TextUtils.isEmpty(webData.url)) {
            proceed();
            return;
        }

        // The stored record is loaded into account only when a game id is present.
        if (!TextUtils.isEmpty(webData.gameId)) {
            Storage storage = new Storage(activity, webData.gameId);
            account = storage.loginRecordStore().getLoginRecord();
        }
        // The title is always set to the inherit string, whatever the caller sent.
        webData.title = activity.getString(R.string.netease_mpay_oversea__inherit);

        activity.setContentView(R.layout.netease_mpay_oversea__web);

        keyboardHelper = SoftKeyboardHelper.create(activity);

        progressBar = (ProgressBar) activity.findViewById(R.id.netease_mpay_oversea__webview_progress);

        TitleBarView titleBarView = (TitleBarView) activity.findViewById(R.id.netease_mpay_oversea__title_bar);
        titleBarView.setReturnStyle(TitleBarView.ReturnStyle.CLOSE);
        titleBarView.setup(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                finishHandler.finish(new FinishActivityHandler.CancelResult(webData.scene), webData.getCallback());
            }
        }, activity.getString(R.string.netease_mpay_oversea__inherit));

        // The page loads only when inherit login is enabled in the app config; otherwise the
        // screen finishes at once with a cancel in the inherit scene.
        if (MpayAppInstance.getInstance().getAppConfig().isLoginEnabled(LoginType.INHERIT)) {
            loadWebPage();
        } else {
            finishHandler.finish(new FinishActivityHandler.CancelResult(inheritScene), webData.getCallback());
        }
    }

    @Override
    public final void onUserLogin(String resultJson) {
        Logging.log("QA", "onUserLogin:" + resultJson);
        // A null parse result means the JSON gave no usable login response; the user sees only an
        // error dialog, and the screen stays open with no finish call.
        ProviderInfoResponse response = BaseLoginRequest.parseLoginJson(resultJson);
        if (response == null) {
            AlertDialogHelper alertDialog = new AlertDialogHelper(activity);
            alertDialog.show(activity.getString(R.string.netease_mpay_oversea__user_center_login_error));
        } else {
            // The first listed login type becomes the record's current type; a null or empty list
            // falls back to UNKNOWN.
            LoginType loginType = LoginType.UNKNOWN;
            if (response.loginTypes != null && !response.loginTypes.isEmpty()) {
                loginType = response.loginTypes.get(0);
            }

            Storage storage = new Storage(activity, webData.gameId);
            LoginRecord currentAccount = storage.loginRecordStore().getLoginRecord();

            // The new record links to the record stored before it through withPrevious, so the
            // current record has to be read before the save below overwrites it.
            final LoginRecord newRecord = new LoginRecord.LoginRecordBuilder(response.userId, response.token,
                    response.loginToken, response.account, loginType, response.loginTypes)
                    .withPrevious(currentAccount).withScene(webData.scene).build();

            storage = new Storage(activity, webData.gameId);
            // Saved before the success dialog appears, so the login is stored even if the dialog
            // is never confirmed.
            storage.loginRecordStore().saveLoginRecord(newRecord);

            AlertDialogHelper alertDialog = new AlertDialogHelper(activity);
            alertDialog.show(activity.getString(R.string.netease_mpay_oversea__inherit_login_success),
                    activity.getString(R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Storage storage = new Storage(activity, webData.gameId);
                            // The user id in the result comes from the device info store, not from
                            // response.userId.
                            TokenInfo tokenInfo = storage.deviceInfoStore().getDeviceInfo();
                            finishHandler.finish(new FinishActivityHandler.LoginResult(webData.scene, tokenInfo.userId,
                                    newRecord.accountName, newRecord.email, newRecord.loginTypes), webData.getCallback());
                        }
                    });
        }
    }
}

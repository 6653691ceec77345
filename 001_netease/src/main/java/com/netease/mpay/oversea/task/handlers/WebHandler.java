/*
 * Hosts a WebViewEx page in its own activity screen and serves as the page's listener. onCreate
 * reads WebData from the intent, loads the stored login record for the game, sets up the title
 * bar, an optional keyboard helper and the web view, then loads the url. The page reaches back
 * through the listener methods: a login, an error, window close or back all end in finishHandler
 * with webData's callback, while clipboard and token requests answer by running JavaScript in the
 * page. SoftKeyboardHelper resizes the content in fullscreen windows and is released in onDestroy.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.netease.mpay.oversea.MpayAppInstance;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.storage.module.TokenInfo;
import com.netease.mpay.oversea.task.DataStructure;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.TaskNavigator;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseLoginRequest;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.Request;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.tools.ClickableTextViewUtils;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.web.Config;
import com.netease.mpay.oversea.web.WebViewEx;
import com.netease.mpay.oversea.web.WebViewExListener;
import com.netease.mpay.oversea.widget.AlertDialogHelper;
import com.netease.mpay.oversea.widget.TitleBarView;
import com.netease.mpay.oversea.widget.SingleClickListener;

public class WebHandler extends ActivityHandler implements WebViewExListener {

    /**
     * Assigned in onCreate after the early-exit check; the page callbacks and the back handler use
     * it as set there.
     */
    protected WebViewEx webView;

    protected TransmissionData.WebData webData;
    /**
     * Created only when the landscape resource flag is true, and null otherwise, which onDestroy
     * checks before releasing.
     */
    protected SoftKeyboardHelper keyboardHelper;
    protected ProgressBar progressBar;
    /**
     * Login record read in onCreate and null when gameId is empty or nothing is stored;
     * getSDKToken reads its token.
     */
    protected LoginRecord account;

    /**
     * Performs no null check, unlike UserCenterHandler.launch; onCreate deals with missing data or
     * an empty url.
     */
    public static void launch(Activity ctx, TransmissionData.WebData webData) {
        Intent intent = new Intent();
        intent.putExtra("data", webData);
        MpayActivity.launchWebView(ctx, intent);
    }

    public WebHandler(Activity activity) {
        super(activity);
    }

    protected void closeWithCancel() {
        // Used by the title bar's close button and reports a cancel in the scene carried by
        // webData.
        finishHandler.finish(new FinishActivityHandler.CancelResult(webData.scene), webData.getCallback());
    }

    @Override
    public void closeWindow() {
        // A close request from the page leaves through the same proceed() call as back with no
        // page history.
        proceed();
    }

    @Override
    public void onUserLogin(String loginInfo) {
        /* 登录，返回登录信息 json字符串 */
        Logging.log("QA", "onUserLogin:" + loginInfo);

        // A null parse result means the login JSON was unusable; an error dialog is shown and the
        // page stays open.
        ProviderInfoResponse result = BaseLoginRequest.parseLoginJson(loginInfo);
        if (result == null) {
            AlertDialogHelper dialog = new AlertDialogHelper(activity);
            dialog.show(activity.getString(R.string.netease_mpay_oversea__user_center_login_error));
        } else {
            // The first listed login type becomes the current one, and UNKNOWN is used when the
            // list is null or empty.
            LoginType currentType = LoginType.UNKNOWN;
            if (result.loginTypes != null && !result.loginTypes.isEmpty()) {
                currentType = result.loginTypes.get(0);
            }

            Storage storage = new Storage(activity, webData.gameId);
            LoginRecord previous = storage.loginRecordStore().getLoginRecord();

            // The new record is built on the previously stored record and the scene, then saved
            // before finishing, so later storage reads return the new account.
            LoginRecord accountRecord = new LoginRecord.LoginRecordBuilder(result.userId,
                    result.token, result.loginToken, result.account, currentType, result.loginTypes)
                    .withPrevious(previous).withScene(webData.scene).build();
            new Storage(activity, webData.gameId).loginRecordStore().saveLoginRecord(accountRecord);
            storage = new Storage(activity, webData.gameId);
            TokenInfo tokenInfo = storage.deviceInfoStore().getDeviceInfo();
            finishHandler.finish(new FinishActivityHandler.LoginResult(webData.scene, tokenInfo.userId,
                    accountRecord.accountName, accountRecord.email, accountRecord.loginTypes), webData.getCallback());
        }
    }

    @Override
    public void saveToClipboard(String text) {
        boolean result = ClickableTextViewUtils.copy(activity, text);
        // The boolean copy result is written straight into the JavaScript call, so the page
        // receives a true or false literal.
        webView.loadUrl("javascript:NMOJSBridgeCommon.prototype.setCopyStatus(" + result + ");");
    }

    @Override
    public final void toast(String msg) {
        AlertDialogHelper dialog = new AlertDialogHelper(activity);
        // Shown as a dialog rather than a transient message; alert differs only by adding a
        // confirm button label.
        dialog.show(msg);
    }

    @Override
    public final void alert(String msg) {
        AlertDialogHelper dialog = new AlertDialogHelper(activity);
        dialog.show(msg, activity.getString(R.string.netease_mpay_oversea__confirm_sure));
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        Logging.log("QA", "onReceivedTitle:" + title);
        if (!TextUtils.isEmpty(title)) {
            TitleBarView titleBar = (TitleBarView) activity.findViewById(R.id.netease_mpay_oversea__title_bar);
            titleBar.setTitle(title);
        }
    }

    @Override
    public void onError(final int errCode, final String errMessage) {
        Logging.log("QA", "onError:\ncode:" + errCode + "\nmessage:" + errMessage);

        // An empty message is replaced with the generic login error text before the ApiError is
        // built.
        final String message = TextUtils.isEmpty(errMessage) ? activity.getString(R.string.netease_mpay_oversea__user_center_login_error) : errMessage;
        ApiError error = new ApiError(errCode, message);
        try {
            // checkResponse throws for error codes it recognises; when it does not throw, nothing
            // is done and the page stays open.
            Request.checkResponse(error);
        } catch (ApiCallException ex) {
            ServerApiCallback.ErrCode serverErrCode = DataStructure.convert2StErrCode(ex);
            // Logout codes end with a LogoutResult, a login conflict shows a dialog whose action
            // starts a quiet LOGIN-scene login, and every other code ends as a cancel carrying the
            // error.
            if (serverErrCode.isLogout()) {
                finishHandler.finish(new FinishActivityHandler.LogoutResult(webData.scene, error), webData.getCallback());
            } else if (ServerApiCallback.ErrCode.ERR_LOGIN_CONFLICT == serverErrCode) {
                AlertDialogHelper helpDialog = new AlertDialogHelper(activity);
                helpDialog.show(error, new AlertDialogHelper.ConflictCallback() {
                    @Override
                    public void onConflict() {
                        // 回退登录
                        TransmissionData.LoginData loginData = new TransmissionData.LoginData(webData.gameId, BaseRequest.Scene.LOGIN, null);
                        TaskNavigator.openLoginQuiet(activity, loginData);
                    }
                });
            } else {
                finishHandler.finish(new FinishActivityHandler.CancelResult(webData.scene, error), webData.getCallback());
            }
        }
    }

    @Override
    public final void onReady() {
        Logging.log("QA", "onReady");
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false keeps every navigation inside this web view.
        return false;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (!activity.isFinishing()) {
            if (!TextUtils.isEmpty(failingUrl) && !failingUrl.startsWith(AppConfig.currentHost)) {
            /* do nothing */
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only GUEST_LOGIN results close this screen, passing the returned intent on with
        // webData's callback.
        if (requestCode == MpayActivity.Screen.GUEST_LOGIN.requestCode) {
            finishHandler.finishWithIntent(data, webData.getCallback());
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first walks the page history and leaves through proceed() only when there is none;
        // the event is always consumed.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            proceed();
        }

        return true;
    }

    @Override
    public void getSDKToken() {
        // Sends an empty string when there is no stored record or its token is empty; the token is
        // passed to the page as a quoted string argument.
        String token = "";
        if (null != account && !TextUtils.isEmpty(account.accessToken)) {
            token = account.accessToken;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:").append("NMOJSBridge.Common.setSdkToken(\"").
                append(token).append("\");");
        Logging.log("QA", "getSDKToken:" + sb.toString());
        webView.loadUrl(sb.toString());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = activity.getIntent();
        try {
            webData = (TransmissionData.WebData) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }

        // Missing data or an empty url leaves at once, before any layout is set, so the view
        // fields stay null.
        if (null == webData || TextUtils.isEmpty(webData.url)) {
            proceed();
            return;
        }

        // The stored record is read only for a non-empty gameId; otherwise account stays null and
        // the page gets an empty token.
        if (!TextUtils.isEmpty(webData.gameId)) {
            Storage storage = new Storage(activity, webData.gameId);
            account = storage.loginRecordStore().getLoginRecord();
        }

        activity.setContentView(R.layout.netease_mpay_oversea__web);

        // Must run after setContentView, because the helper looks up the first child of the
        // content frame.
        if (activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape)) {
            keyboardHelper = SoftKeyboardHelper.create(activity);
        }

        progressBar = (ProgressBar) activity.findViewById(R.id.netease_mpay_oversea__webview_progress);

        TitleBarView titleBar = (TitleBarView) activity.findViewById(R.id.netease_mpay_oversea__title_bar);
        titleBar.setReturnStyle(TitleBarView.ReturnStyle.CLOSE);
        titleBar.setup(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                closeWithCancel();
            }
        }, "");

        webView = (WebViewEx) activity.findViewById(R.id.netease_mpay_oversea__webview);

        // Any orientation value other than portrait counts as landscape, e.g. an unspecified
        // orientation also gives true.
        boolean landscape = activity.getResources().getInteger(R.integer.netease_mpay_oversea__screen_orientation) != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // The listener and config are registered before loadUrl, so callbacks are in place when
        // the first page starts.
        webView.regist(activity, new Config(landscape, "a1.11.0", webData.gameId),
                AppConfig.language, this);

        // 设置滚动条的样式
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(webData.url);
    }

    @Override
    public void onProgress(int progress) {
        Logging.log("QA", "onProgress " + progress);
        if (progressBar != null) {
            // At 80 or above the bar is hidden; below that it is shown again if it was hidden,
            // e.g. 30 shows 30, 85 hides the bar, and a later 10 for a new page shows it again.
            if (progress >= 80) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                progressBar.setProgress(progress);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != keyboardHelper) {
            keyboardHelper.release();
        }
    }

    //键盘弹出，WebView视图变化
    public static class SoftKeyboardHelper {
        /**
         * All fields stay null or zero when the window is not fullscreen or the content frame has
         * no child, in which case no listener is registered and release does nothing.
         */
        private View contentView;
        private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
        private FrameLayout.LayoutParams contentParams;
        private int visibleHeight;
        private int originalHeight;

        private SoftKeyboardHelper(Activity activity) {
            // Only windows with FLAG_FULLSCREEN set are adjusted.
            if (isAdjustable(activity)) {
                FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
                this.contentView = content.getChildAt(0);

                if (contentView != null) {
                    this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            adjustLayout();
                        }
                    };
                    this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                    this.contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
                    originalHeight = contentParams.height;
                    // Starts from the current visible frame height, so the first layout pass
                    // compares against it.
                    visibleHeight = currentVisibleHeight();
                }
            }
        }

        static SoftKeyboardHelper create(Activity activity) {
            return new SoftKeyboardHelper(activity);
        }

        private void adjustLayout() {
            int currentHeight = currentVisibleHeight();
            // A change larger than a quarter of the root height sets the content height to the
            // visible height, e.g. a root of 1080 going from 1080 to 600 differs by 480, which is
            // over 270, so the height becomes 600; a smaller change applies the visible height
            // unless it equals the root height, in which case originalHeight is restored.
            if (currentHeight != visibleHeight) {
                int screenHeight = contentView.getRootView().getHeight();
                int heightDifference = Math.abs(currentHeight - visibleHeight);
                if (heightDifference > (screenHeight / 4)) {
                    // keyboard probably just became visible
                    contentParams.height = currentHeight;
                    contentView.requestLayout();
                } else {
                    if (currentHeight != screenHeight) {
                        contentParams.height = currentHeight;
                        contentView.requestLayout();
                    } else {
                        contentParams.height = originalHeight;
                        contentView.requestLayout();
                    }
                }
                Logging.log("scroll", "screenHeight:" + screenHeight + "\nheightDifference=" + heightDifference
                        + "\nview Height:" + contentParams.height);
                // The height just applied becomes the baseline for the next comparison.
                visibleHeight = contentParams.height;
            }
        }

        private int currentVisibleHeight() {
            Rect r = new Rect();
            contentView.getWindowVisibleDisplayFrame(r);
            // Height of the window's visible display frame, which leaves out the area covered by
            // the soft keyboard.
            return (r.bottom - r.top);
        }

        public void release() {
            if (null != layoutListener) {
                // removeOnGlobalLayoutListener exists from API 16; older levels use the deprecated
                // call, and only while the observer is alive.
                if (Build.VERSION.SDK_INT >= 16) {
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                } else {
                    if (contentView.getViewTreeObserver().isAlive()) {
                        contentView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                    }
                }

                // Clearing the listener makes a second release call do nothing.
                layoutListener = null;
            }
        }

        public boolean isAdjustable(Activity activity) {
            int flag = activity.getWindow().getAttributes().flags;
            // True only when the FLAG_FULLSCREEN bit is set in the window's attribute flags.
            return (flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0;
        }
    }
}

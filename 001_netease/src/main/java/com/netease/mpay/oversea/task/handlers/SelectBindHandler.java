/*
 * Shows a screen listing the sign-in channels the current account can be bound to or unbound from,
 * and hands each tap to that channel's own login screen. onCreate reads the SelectBindData from
 * the launching intent and cancels at once if the user id or token is missing. It then builds the
 * page and fetches the bound accounts, after which showChannels filters bindChannels by app config
 * and platform checks and fills the grid. Taps go to bindChannel or unbindChannel, and child
 * screen results return through onActivityResult with the caller's callback. Back and the title
 * bar both finish with a cancel result for the bind scene.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayAppInstance;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.common.LoginBadge;
import com.netease.mpay.oversea.common.PlatformChecks;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.storage.module.TokenInfo;
import com.netease.mpay.oversea.task.AccountLoginTask;
import com.netease.mpay.oversea.task.GenericCallbackTask;
import com.netease.mpay.oversea.task.ResponseFetchTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.DeviceUserRequest;
import com.netease.mpay.oversea.task.modules.response.BoundAccountsResponse;
import com.netease.mpay.oversea.task.modules.response.LoginConfigResponse;
import com.netease.mpay.oversea.task.modules.response.LoginTypeListResponse;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.AlertDialogHelper;
import com.netease.mpay.oversea.widget.SingleClickListener;
import com.netease.mpay.oversea.widget.TitleBarView;

import java.util.ArrayList;

//绑定多个账号
public class SelectBindHandler extends ActivityHandler {

    /**
     * Scene reported on every cancel and logout result from this screen, and passed when building
     * the Steam bind URL.
     */
    private static final BaseRequest.Scene bindScene = BaseRequest.Scene.BIND_USER;
    //确保数组里的顺序和页面一致
    private static final LoginType[] bindChannels = {LoginType.GOOGLE, LoginType.FACEBOOK, LoginType.TWITTER, LoginType.STEAM, LoginType.DMM};
    /**
     * Set only in onCreate from the intent extra. Every later method reads gameId, userId, token
     * or the callback from it, so none of them may run before onCreate has passed its checks.
     */
    private TransmissionData.SelectBindData bindData;
    /**
     * Assigned in onCreate before the fetch starts, so showChannels and the tap listener can read
     * it once the fetch returns.
     */
    private LoginConfigResponse appConfig;
    /**
     * Kept so that a successful unbind can patch the matching entry in place and redraw the grid
     * without fetching the bound accounts again.
     */
    private BindEntryAdapter channelAdapter;

    public SelectBindHandler(Activity activity) {
        super(activity);
    }

    /**
     * Stores the data under the key "data", the same key onCreate reads back, so the two must stay
     * in step.
     */
    public static void start(Activity activity, TransmissionData.SelectBindData data) {
        Intent intent = new Intent();
        intent.putExtra("data", data);
        MpayActivity.launchSelectBind(activity, intent);
    }

    /**
     * Builds bind data from the stored game id, user id and token and opens the chosen channel's
     * screen. That screen's result comes back through onActivityResult. Types outside the switch
     * are ignored.
     */
    private void bindChannel(LoginType type) {
        TransmissionData.BindData data = new TransmissionData.BindData(bindData.gameId, bindData.userId, bindData.token, null);
        switch(type) {
            case GOOGLE:
                GoogleLoginHandler.launch(activity, data);
                break;
            case FACEBOOK:
                FacebookLoginHandler.start(activity, data);
                break;
            case TWITTER:
                TwitterLoginHandler.launchTwitterLogin(activity, data);
                break;
            case STEAM:
                // Steam is opened as a web page rather than a native login. Its URL combines the
                // device's stored user id with this account's user id and token, and it reuses the
                // callback held by the bind data built above.
                TokenInfo tokenInfo = new Storage(activity, bindData.gameId).deviceInfoStore().getDeviceInfo();
                String url = DeviceUserRequest.SceneBindRequest.fetchBindUrl(activity, bindData.gameId, tokenInfo.userId, null, bindData.userId, bindData.token, bindScene, MpayAppInstance.getInstance().getAppConfig().getSteamUrl());
                TransmissionData.WebData webData = new TransmissionData.WebData(bindData.gameId, bindScene, url, null, data.getCallback());
                SteamLoginHandler.startSteamLogin(activity, webData);
                break;
            case DMM:
                DmmLoginHandler.launch(activity, data);
                break;
            default:break;
        }
    }

    /**
     * Errors whose code reports a logout end the screen with a logout result for the bind scene.
     * Any other error only shows a dialog and leaves the page open, so the user can try again.
     */
    private void handleError(ServerApiCallback.ErrCode code, ApiError error) {
        if (code.isLogout()) {
            finishHandler.finish(new FinishActivityHandler.LogoutResult(bindScene, error), bindData.getCallback());
        } else {
            new AlertDialogHelper(activity).showError(error);
        }
    }

    /**
     * Runs once the bound-accounts fetch succeeds. It reads appConfig, so onCreate must already
     * have set it.
     */
    private void showChannels(BoundAccountsResponse response) {
        GridView channelsView = (GridView) (activity.findViewById(R.id.netease_mpay_oversea__bind_channel_list));
        channelsView.setVisibility(View.VISIBLE);

        ArrayList<BindEntryAdapter.BindEntry> entries = new ArrayList<BindEntryAdapter.BindEntry>();
        // Facebook, Twitter and DMM need both server enablement and a platform check. Steam needs
        // only enablement. Google is never filtered here.
        for (LoginType type : bindChannels) {
            if (LoginType.FACEBOOK == type && !(appConfig.isLoginEnabled(LoginType.FACEBOOK) && PlatformChecks.isFacebookAvailable())) {
                continue;
            }
            if (LoginType.TWITTER == type && !(appConfig.isLoginEnabled(LoginType.TWITTER) && PlatformChecks.isTwitterAvailable(activity))) {
                continue;
            }
            if (LoginType.DMM == type && !(appConfig.isLoginEnabled(LoginType.DMM) && PlatformChecks.isDmmAvailable(activity))) {
                continue;
            }
            if (LoginType.STEAM == type && !appConfig.isLoginEnabled(LoginType.STEAM)) {
                continue;
            }
            LoginBadge loginBadge = LoginBadge.forLoginType(type);
            // A type with no badge gets no entry, so it cannot be shown or tapped even if it
            // passed the filters above.
            if (loginBadge != null) {
                boolean bound = response.hasAccount(type);
                String nickname = response.getNickname(type);
                // An entry is clickable when it is unbound, or when unbindEnabled is set so that
                // bound entries can be unbound.
                BindEntryAdapter.ChannelInfo channelInfo = new BindEntryAdapter.ChannelInfo(activity.getString(loginBadge.textRes), loginBadge.iconRes, !bound || appConfig.unbindEnabled, bound, nickname);
                BindEntryAdapter.BoundChannel boundChannel = new BindEntryAdapter.BoundChannel(type, bound);
                entries.add(new BindEntryAdapter.BindEntry(channelInfo, boundChannel));
            }
        }
        // Two columns are used only in landscape and only with at least two entries. For example,
        // three entries in landscape give 2 columns, and a single entry always gives 1.
        int numColumns = (entries.size() > 1 && activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape)) ? 2 : 1;
        channelsView.setNumColumns(numColumns);
        channelAdapter = new BindEntryAdapter(activity, numColumns, entries, new BindEntryAdapter.OnBindEntryClickListener() {
            @Override
            public void onEntryClicked(BindEntryAdapter.BoundChannel boundChannel) {
                // Entries without a channel or type are ignored, so a tap on them does nothing.
                if (boundChannel == null || boundChannel.loginType == null) {
                    return;
                }
                // A bound channel is unbound only when unbindEnabled is set. Every other tap starts a
                // bind.
                if (boundChannel.bound && appConfig.unbindEnabled) {
                    unbindChannel(boundChannel.loginType);
                } else {
                    bindChannel(boundChannel.loginType);
                }
            }
        });
        channelsView.setAdapter(channelAdapter);
    }

    /**
     * Asks for confirmation first. Only the confirm button sends the unbind request, and the
     * cancel button leaves everything unchanged.
     */
    private void unbindChannel(final LoginType type) {
        new AlertDialogHelper(activity).showConfirm(activity.getString(R.string.netease_mpay_oversea__unbind_warning), activity.getString(R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the account's user id, token and the chosen type. The server reply carries
                // the login types that remain after the unbind.
                AccountLoginTask task = new AccountLoginTask(activity, bindData.gameId, bindData.userId, bindData.token, type, new GenericCallbackTask.TaskCallback<LoginTypeListResponse>() {
                    @Override
                    public void onError(ServerApiCallback.ErrCode errCode, ApiError error) {
                        handleError(errCode, error);
                    }

                    @Override
                    public void onSuccess(LoginTypeListResponse result) {
                        new AlertDialogHelper(activity).showMessage(activity.getString(R.string.netease_mpay_oversea__unbind_success));

                        // Keeps bindData's login types in line with the server's updated list.
                        bindData.loginTypes = result.getLoginTypes();
                        if (channelAdapter == null || channelAdapter.entries == null) {
                            return;
                        }
                        // Instead of fetching again, replaces the first entry of this type with an
                        // unbound, clickable copy that keeps its name and icon but drops the
                        // nickname. notifyDataSetChanged then redraws the grid.
                        for (BindEntryAdapter.BindEntry entry : channelAdapter.entries) {
                            if (entry == null) {
                                continue;
                            }
                            if (type == entry.account.loginType) {
                                BindEntryAdapter.BoundChannel boundChannel = entry.account;
                                BindEntryAdapter.ChannelInfo channelInfo = entry.channel;
                                entry.account = new BindEntryAdapter.BoundChannel(boundChannel.loginType, false);
                                entry.channel = new BindEntryAdapter.ChannelInfo(channelInfo.name, channelInfo.iconRes, true, false, null);
                                break;
                            }
                        }
                        channelAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onSuccessWithId(String mpayId, ProviderInfoResponse response) {
                        finishHandler.finish(new FinishActivityHandler.LoginResult(BaseRequest.Scene.SWITCH_ACCOUNT, mpayId, response.userId, response.loginToken, response.loginTypes), bindData.getCallback());
                    }
                });
                task.execute();
            }
        }, activity.getString(R.string.netease_mpay_oversea__confirm_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        }, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the five channel screens this page opens are handled. The child's
        // intent is returned unchanged with the caller's callback, and other request codes are
        // left to the superclass.
        if (MpayActivity.Screen.GOOGLE_LOGIN.requestCode == requestCode || MpayActivity.Screen.FACEBOOK_LOGIN.requestCode == requestCode
                || MpayActivity.Screen.TWITTER_LOGIN.requestCode == requestCode || MpayActivity.Screen.DMM_LOGIN.requestCode == requestCode
                || MpayActivity.Screen.STEAM_LOGIN.requestCode == requestCode) {
            finishHandler.finishWithIntent(data, bindData.getCallback());
        }
    }

    @Override
    public boolean onBackPressed() {
        finishHandler.finish(new FinishActivityHandler.CancelResult(bindScene), bindData.getCallback());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = activity.getIntent();
        // A missing or wrong-type extra is logged and leaves bindData null, which the check below
        // turns into a cancel.
        try {
            bindData = (TransmissionData.SelectBindData) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }
        // Without a user id and token no bind or unbind request can be made, so the screen
        // cancels. The callback is null here because bindData itself may be null.
        if (bindData == null || TextUtils.isEmpty(bindData.userId) || TextUtils.isEmpty(bindData.token)) {
            finishHandler.finish(new FinishActivityHandler.CancelResult(bindScene), null);
            return;
        }

        activity.setContentView(R.layout.netease_mpay_oversea__select_bind_channel);

        final TextView tips = (TextView) (activity.findViewById(R.id.netease_mpay_oversea__bind_tips));
        appConfig = MpayAppInstance.getInstance().getAppConfig();
        // The description row is shown only when the config supplies non-empty text, and is hidden
        // otherwise.
        if (appConfig.texts != null && !TextUtils.isEmpty(appConfig.texts.bindUserDescription)) {
            tips.setText(appConfig.texts.bindUserDescription);
            tips.setVisibility(View.VISIBLE);
        } else {
            tips.setVisibility(View.GONE);
        }

        TitleBarView titleBar = (TitleBarView) activity.findViewById(R.id.netease_mpay_oversea__title_bar);
        titleBar.setup(new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                finishHandler.finish(new FinishActivityHandler.CancelResult(bindScene), bindData.getCallback());
            }
        }, activity.getString(R.string.netease_mpay_oversea__bind_account));

        ((TextView) (activity.findViewById(R.id.netease_mpay_oversea__version))).setText("a1.11.0");

        // Loads the account's bound channels. The grid stays empty until this succeeds, and an
        // error goes through handleError.
        ResponseFetchTask fetchTask = new ResponseFetchTask(activity, bindData.gameId, bindData.userId, bindData.token, new GenericCallbackTask.TaskCallback<BoundAccountsResponse>() {

            @Override
            public void onError(ServerApiCallback.ErrCode errCode, ApiError error) {
                handleError(errCode, error);
            }

            @Override
            public void onSuccess(BoundAccountsResponse response) {
                showChannels(response);
            }

            @Override
            public void onSuccessWithId(String mpayId, ProviderInfoResponse response) {
                // Same switch-account outcome as an id-bearing success in unbindChannel.
                finishHandler.finish(new FinishActivityHandler.LoginResult(BaseRequest.Scene.SWITCH_ACCOUNT, mpayId, response.userId, response.loginToken, response.loginTypes), bindData.getCallback());
            }
        });
        fetchTask.execute();
    }

}

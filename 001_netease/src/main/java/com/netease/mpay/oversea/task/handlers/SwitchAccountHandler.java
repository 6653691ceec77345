/*
 * Shows a grid of sign-in channels for switching or selecting an account, and opens the chosen
 * channel's login under the switch-account scene. onCreate reads SelectSwitchData from the intent
 * and builds the page through setupView. If the stored login record is a guest login, it also
 * shows a confirm dialog whose second button cancels the screen. buildChannelList decides which
 * channels appear from app config, platform checks and whether the Steam and inherit URLs could be
 * built. ChannelAdapter draws each item and opens the login on an icon tap, and the results of
 * those screens come back through onActivityResult to the caller's callback.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayAppInstance;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.common.PlatformChecks;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.storage.module.TokenInfo;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.DeviceUserRequest;
import com.netease.mpay.oversea.task.modules.request.MigrateCodeLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginConfigResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.SingleClickListener;
import com.netease.mpay.oversea.widget.ConfirmDialogHelper;
import com.netease.mpay.oversea.widget.TitleBarView;

import java.util.ArrayList;

public class SwitchAccountHandler extends ActivityHandler {

    /**
     * Scene passed to every login this screen opens and to every cancel result.
     */
    private static final BaseRequest.Scene switchScene = BaseRequest.Scene.SWITCH_ACCOUNT;

    /**
     * Set in onCreate. setupView, the adapter and every finish call read it, so none of them may
     * run while it is null.
     */
    private TransmissionData.SelectSwitchData switchData;

    public SwitchAccountHandler(Activity activity) {
        super(activity);
    }

    /**
     * Uses the same "data" key that onCreate reads back.
     */
    public static void start(Activity activity, TransmissionData.SelectSwitchData data) {
        Intent intent = new Intent();
        intent.putExtra("data", data);
        MpayActivity.launchSelectSwitch(activity, intent);
    }

    /**
     * One grid item. Plain channels carry only their type.
     */
    private class ChannelItem {
        LoginType type;

        ChannelItem(LoginType type) {
            this.type = type;
        }
    }

    /**
     * Steam and inherit items also carry the web URL computed when the list is built, so a tap can
     * open it directly.
     */
    private class SteamChannel extends ChannelItem {
        String url;

        SteamChannel(LoginType type, String url) {
            super(type);
            this.url = url;
        }
    }

    private class InheritChannel extends ChannelItem {
        String url;

        InheritChannel(LoginType type, String url) {
            super(type);
            this.url = url;
        }
    }

    /**
     * Google is always added first and never filtered. Facebook, Twitter and DMM need enablement
     * plus a platform check. Steam and inherit need enablement plus a non-empty URL. The order of
     * the adds is the order on screen.
     */
    private ArrayList<ChannelItem> buildChannelList() {
        ArrayList<ChannelItem> list = new ArrayList<ChannelItem>();
        list.add(new ChannelItem(LoginType.GOOGLE));

        if (MpayAppInstance.getInstance().getAppConfig().isLoginEnabled(LoginType.FACEBOOK) && PlatformChecks.isFacebookAvailable()) {
            list.add(new ChannelItem(LoginType.FACEBOOK));
        }
        if (MpayAppInstance.getInstance().getAppConfig().isLoginEnabled(LoginType.TWITTER) && PlatformChecks.isTwitterAvailable(activity)) {
            list.add(new ChannelItem(LoginType.TWITTER));
        }
        // The device's stored user id feeds both web URLs. For Steam, the account user id and
        // token are passed as null, unlike the bind page, which passes the signed-in account's
        // values.
        TokenInfo tokenInfo = new Storage(activity, switchData.gameId).deviceInfoStore().getDeviceInfo();
        String steamUrl = DeviceUserRequest.SceneBindRequest.fetchBindUrl(activity, switchData.gameId, tokenInfo.userId, null, null, null, switchScene, MpayAppInstance.getInstance().getAppConfig().getSteamUrl());
        if (MpayAppInstance.getInstance().getAppConfig().isLoginEnabled(LoginType.STEAM) && !TextUtils.isEmpty(steamUrl)) {
            list.add(new SteamChannel(LoginType.STEAM, steamUrl));
        }
        if (MpayAppInstance.getInstance().getAppConfig().isLoginEnabled(LoginType.DMM) && PlatformChecks.isDmmAvailable(activity)) {
            list.add(new ChannelItem(LoginType.DMM));
        }
        String migrateLoginUrl = MigrateCodeLoginRequest.buildMigrateLoginUrl(activity, switchData.gameId, tokenInfo.userId, MpayAppInstance.getInstance().getAppConfig().getInheritUrl());
        if (MpayAppInstance.getInstance().getAppConfig().isLoginEnabled(LoginType.INHERIT) && !TextUtils.isEmpty(migrateLoginUrl)) {
            list.add(new InheritChannel(LoginType.INHERIT, migrateLoginUrl));
        }
        return list;
    }

    /**
     * Builds the whole page from switchData, so it must run only after onCreate has set it.
     */
    protected void setupView() {
        activity.setContentView(R.layout.netease_mpay_oversea__select_login_channel);

        final TextView tips = (TextView) (activity.findViewById(R.id.netease_mpay_oversea__select_login_channels_tips));
        LoginConfigResponse config = MpayAppInstance.getInstance().getAppConfig();
        if (config.texts != null && !TextUtils.isEmpty(config.texts.switchAccountDescription)) {
            tips.setText(config.texts.switchAccountDescription);
            tips.setVisibility(View.VISIBLE);
        } else {
            tips.setVisibility(View.GONE);
        }

        TitleBarView titleBar = (TitleBarView) activity.findViewById(R.id.netease_mpay_oversea__title_bar);
        // The close button cancels. The title reads "switch account" or "select account" depending
        // on isSwitchAccount.
        titleBar.setup(new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                finishHandler.finish(new FinishActivityHandler.CancelResult(switchScene), switchData.getCallback());
            }
        }, switchData.isSwitchAccount ? activity.getString(R.string.netease_mpay_oversea__switch_account) :
                activity.getString(R.string.netease_mpay_oversea__select_account));

        ((TextView) (activity.findViewById(R.id.netease_mpay_oversea__version))).setText("a1.11.0");

        GridView channelList = (GridView) activity.findViewById(R.id.netease_mpay_oversea__login_channel_list);
        ArrayList<ChannelItem> channels = buildChannelList();
        // In portrait, 2 columns are used when there are at least two channels, otherwise 1. In
        // other orientations there is one column per channel up to five. Above five, 4 columns are
        // used and the top and bottom margins are hidden to save height. For example, 6 channels
        // in landscape give 4 columns over two rows, and 3 give 3 columns.
        int orientation = activity.getResources().getInteger(R.integer.netease_mpay_oversea__screen_orientation);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (channels.size() >= 2) {
                channelList.setNumColumns(2);
            } else {
                channelList.setNumColumns(1);
            }
        } else {
            int numColumns = channels.size();
            if (numColumns > 5) {
                channelList.setNumColumns(4);
                activity.findViewById(R.id.netease_mpay_oversea__select_login_channels_margin_top).setVisibility(View.GONE);
                activity.findViewById(R.id.netease_mpay_oversea__select_login_channels_margin_bottom).setVisibility(View.GONE);
            } else {
                // buildChannelList always adds Google, so the count is at least one here. The
                // guard still keeps the column count from being zero.
                channelList.setNumColumns(numColumns > 0 ? numColumns : 1);
            }
        }

        // An empty list would end the screen with a cancel rather than show an empty grid.
        if (channels == null || channels.size() < 1) {
            finishHandler.finish(new FinishActivityHandler.CancelResult(switchScene), switchData.getCallback());
        } else {
            channelList.setAdapter(new ChannelAdapter(activity, channels));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The same codes as the bind page, plus inherit login. The child's result intent is passed through
        // unchanged.
        if (MpayActivity.Screen.GOOGLE_LOGIN.requestCode == requestCode || MpayActivity.Screen.FACEBOOK_LOGIN.requestCode == requestCode
                || MpayActivity.Screen.TWITTER_LOGIN.requestCode == requestCode || MpayActivity.Screen.INHERIT_LOGIN.requestCode == requestCode
                || MpayActivity.Screen.DMM_LOGIN.requestCode == requestCode
                || MpayActivity.Screen.STEAM_LOGIN.requestCode == requestCode) {
            finishHandler.finishWithIntent(data, switchData.getCallback());
        }
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press by cancelling, so the caller always gets a result.
        finishHandler.finish(new FinishActivityHandler.CancelResult(switchScene), switchData.getCallback());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = activity.getIntent();
        // A missing or wrong-type extra is logged and leaves switchData null, which leads to the
        // cancel below.
        try {
            switchData = (TransmissionData.SelectSwitchData) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }

        if (switchData == null) {
            // The callback is null because no data was received.
            finishHandler.finish(new FinishActivityHandler.CancelResult(switchScene), null);
        } else {
            setupView();

            // The guest check runs after setupView, so the dialog appears over the finished grid.
            LoginRecord loginRecord = new Storage(activity, switchData.gameId).loginRecordStore().getLoginRecord();
            if (loginRecord != null) {
                if (loginRecord.currentType == LoginType.GUEST) {
                    // The wording depends on whether the guest record still holds an access token:
                    // an empty token selects one warning, a present token selects the other.
                    String warnningMessage = activity.getString(TextUtils.isEmpty(loginRecord.accessToken) ?
                            R.string.netease_mpay_oversea__switch_account_without_login_guest_warnning
                            : R.string.netease_mpay_oversea__login_guest_switch_account_warnning);

                    // The first button only closes the dialog and leaves the user on the page. The
                    // second ends the screen with a cancel result.
                    new ConfirmDialogHelper(activity).show(warnningMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishHandler.finish(new FinishActivityHandler.CancelResult(switchScene), switchData.getCallback());
                        }
                    });
                }
            }
        }
    }

    /**
     * Holds the list built by buildChannelList and reads switchData and the app config from the
     * outer handler while drawing items.
     */
    private class ChannelAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<ChannelItem> channels;

        ChannelAdapter(Context context, ArrayList<ChannelItem> channels) {
            this.context = context;
            this.channels = channels;
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public Object getItem(int position) {
            return channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, since the list does not change after it is
            // built.
            return position;
        }

        @Override
        public View getView(int position, View child, ViewGroup parent) {
            final ChannelItem item = channels.get(position);

            // A recycled row is reused as it is. New rows use the small item layout when there are
            // more than five channels, matching the four-column grid chosen in setupView.
            if (child == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (getCount() > 5) {
                    child = inflater.inflate(R.layout.netease_mpay_oversea__login_channel_item_small, parent, false);
                } else {
                    child = inflater.inflate(R.layout.netease_mpay_oversea__login_channel_item, parent, false);
                }
            }

            ImageView icon = (ImageView) child.findViewById(R.id.netease_mpay_oversea__login_icon);
            TextView label = (TextView) child.findViewById(R.id.netease_mpay_oversea__login_channel_name);
            // Sets the built-in icon and label by type. Google shows a games variant when the
            // games center is enabled. Any other type hides both views.
            switch (item.type) {
                case GOOGLE:
                    if (MpayAppInstance.getInstance().getAppConfig().isGamesCenterEnabled()) {
                        icon.setImageResource(R.drawable.netease_mpay_oversea__ic_login_google_games);
                    } else {
                        icon.setImageResource(R.drawable.netease_mpay_oversea__ic_login_google);
                    }
                    label.setText(R.string.netease_mpay_oversea__google_play);
                    break;
                case FACEBOOK:
                    icon.setImageResource(R.drawable.netease_mpay_oversea__ic_login_facebook);
                    label.setText(R.string.netease_mpay_oversea__facebook);
                    break;
                case TWITTER:
                    icon.setImageResource(R.drawable.netease_mpay_oversea__ic_login_twitter);
                    label.setText(R.string.netease_mpay_oversea__twitter);
                    break;
                case STEAM:
                    icon.setImageResource(R.drawable.netease_mpay_oversea__ic_login_steam);
                    label.setText(R.string.netease_mpay_oversea__steam);
                    break;
                case DMM:
                    icon.setImageResource(R.drawable.netease_mpay_oversea__ic_login_dmm);
                    label.setText(R.string.netease_mpay_oversea__dmm);
                    break;
                case INHERIT:
                    icon.setImageResource(R.drawable.netease_mpay_oversea__ic_login_inherit);
                    label.setText(R.string.netease_mpay_oversea__inherit);
                    break;
                default:
                    icon.setVisibility(View.INVISIBLE);
                    label.setVisibility(View.INVISIBLE);
                    break;
            }
            // An icon supplied by the config for this game and type, if there is one, replaces the
            // built-in image.
            Drawable drawable = MpayAppInstance.getInstance().getAppConfig().loadLoginIcon(activity, switchData.gameId, item.type);
            if (drawable != null) {
                icon.setImageDrawable(drawable);
            }

            final LoginType loginType = item.type;
            // Only the icon responds to taps, not the label. Each tap opens the channel's login
            // under the switch scene. The Steam and inherit cases cast to their subclasses, which
            // holds because buildChannelList creates those types only as SteamChannel and
            // InheritChannel.
            icon.setOnClickListener(new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    switch (loginType) {
                        case GOOGLE:
                            GoogleLoginHandler.launch(activity, new TransmissionData.LoginData(switchData.gameId, switchScene, null));
                            break;
                        case FACEBOOK:
                            FacebookLoginHandler.start(activity, new TransmissionData.LoginData(switchData.gameId, switchScene, null));
                            break;
                        case TWITTER:
                            TwitterLoginHandler.launchTwitterLogin(activity, new TransmissionData.LoginData(switchData.gameId, switchScene, null));
                            break;
                        case STEAM:
                            TransmissionData.WebData webData = new TransmissionData.WebData(switchData.gameId, switchScene, ((SteamChannel) item).url, null, null);
                            SteamLoginHandler.startSteamLogin(activity, webData);
                            break;
                        case DMM:
                            DmmLoginHandler.launch(activity, new TransmissionData.LoginData(switchData.gameId, switchScene, null));
                            break;
                        case INHERIT:
                            TransmissionData.InheritLoginData inheritLoginData = new TransmissionData.InheritLoginData(switchData.gameId, ((InheritChannel) item).url, false, null);
                            InheritLoginHandler.startInheritLogin(activity, inheritLoginData);
                            break;
                        default:
                            break;
                    }
                }
            });

            return child;
        }
    }
}

/*
 * Runs the account center screen. onCreate reads the serialized UserCenterData from the launching
 * intent, shows a loading view and runs AccountListTask with the stored account name and token. A
 * successful response is turned into a grid of EntryItem objects by showEntries and drawn by
 * EntryAdapter. Each item carries its own click listener, which opens the switch, bind,
 * guest-login or web screen. Those screens report back through onActivityResult, which finishes
 * this activity and hands the result to the callback held in userCenterData, a field every inner
 * class reads at click time.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.cache.icon.IconLoader;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.AccountListTask;
import com.netease.mpay.oversea.task.GenericCallbackTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.TaskNavigator;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.task.modules.response.UserCenterResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.AlertDialogHelper;
import com.netease.mpay.oversea.widget.ConfirmDialogHelper;
import com.netease.mpay.oversea.widget.GridViewNoScroll;
import com.netease.mpay.oversea.widget.TitleBarView;
import com.netease.mpay.oversea.widget.SingleClickListener;

import java.util.ArrayList;

public class UserCenterHandler extends ActivityHandler {

    /**
     * Set in onCreate and rebuilt in onActivityResult after an account switch; listeners read it
     * only when clicked, so they always see the latest value rather than the one present when the
     * item was built.
     */
    protected TransmissionData.UserCenterData userCenterData;

    /**
     * These three type strings mark built-in entries; an entry with any other type is treated as a
     * web link and opened in WebHandler.
     */
    private final String typeSwitch = "switch";
    private final String typeBind = "bind";
    private final String typeNewGame = "new_game";

    /**
     * Does nothing when the data or its callback is null, because onCreate would otherwise close
     * immediately with nowhere to send a result.
     */
    public static void launch(Activity ctx, TransmissionData.UserCenterData userCenterData) {
        if (null != userCenterData && null != userCenterData.getCallback()) {
            Intent intent = new Intent();
            intent.putExtra("data", userCenterData);
            MpayActivity.launchUserCenter(ctx, intent);
        }
    }

    public UserCenterHandler(Activity activity) {
        super(activity);
    }

    /**
     * Called from the AccountListTask success callback; swaps the loading view for the content
     * view and rebuilds the grid from scratch with a new adapter on every call.
     */
    protected void showEntries(boolean hasId, final UserCenterResponse info) {
        activity.findViewById(R.id.netease_mpay_oversea__user_center_loading).setVisibility(View.GONE);
        activity.findViewById(R.id.netease_mpay_oversea__user_center_content).setVisibility(View.VISIBLE);

        GridViewNoScroll gridView = (GridViewNoScroll) activity.findViewById(R.id.netease_mpay_oversea__user_center_entry_list);
        ArrayList<EntryItem> items = new ArrayList();
        for (UserCenterResponse.UserCenterEntry entry : info.entries) {
            if (entry.state != 0) {
                if (entry.type.equals(typeSwitch) || entry.type.equals(typeNewGame) || entry.type.equals(typeBind) || entry.url.contains("http://") || entry.url.contains("https://"))
                    items.add(new EntryItem(hasId, entry));
            }
        }

        EntryAdapter entryAdapter = new EntryAdapter(activity, items);
        gridView.setAdapter(entryAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the four screens this handler can start are handled here; any other
        // request code is left to the superclass call above.
        if (requestCode == MpayActivity.Screen.SELECT_SWITCH.requestCode ||
                requestCode == MpayActivity.Screen.SELECT_BIND.requestCode ||
                requestCode == MpayActivity.Screen.GUEST_LOGIN.requestCode ||
                requestCode == MpayActivity.Screen.WEB_VIEW.requestCode) {
            // After a switch the stored login record describes the new account, so userCenterData
            // is rebuilt from it while keeping gameId and callback; when no record is stored the
            // old data is kept.
            if (MpayActivity.Screen.SELECT_SWITCH.requestCode == requestCode) {
                // 从本地存储刷新当前帐号信息
                Storage storage = new Storage(activity, userCenterData.gameId);
                LoginRecord loginRecord = storage.loginRecordStore().getLoginRecord();

                if (null != loginRecord) {
                    userCenterData = new TransmissionData.UserCenterData(userCenterData.gameId, loginRecord.accountName,
                            loginRecord.accessToken, loginRecord.currentType, loginRecord.loginTypes, userCenterData.getCallback());
                }

                // The switch screen's intent is passed on unchanged together with the callback, so
                // the caller sees that screen's result as this screen's result.
                finishHandler.finishWithIntent(data, userCenterData.getCallback());
            } else if (MpayActivity.Screen.WEB_VIEW.requestCode == requestCode) {
                // Any web result other than a cancel closes the center with a null callback, while
                // a cancelled web page leaves the user back on the center.
                if (resultCode != FinishActivityHandler.ResultState.CANCEL.ordinal()) {
                    finishHandler.finishWithIntent(data, null);
                }
            } else {
                // Bind and guest-login results are forwarded as they came, with the caller's
                // callback.
                finishHandler.finishWithIntent(data, userCenterData.getCallback());
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back always closes the center with a CloseUserCenterResult and consumes the event.
        finishHandler.finish(new FinishActivityHandler.CloseUserCenterResult(), userCenterData.getCallback());
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = activity.getIntent();
        try {
            // A malformed payload may throw here; the exception is only logged and the null check
            // below then handles the missing data.
            userCenterData = (TransmissionData.UserCenterData) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }

        // Without data or a callback there is no one to report to, so finish with a cancel and a
        // null callback before any layout is set.
        if (null == userCenterData || null == userCenterData.getCallback()) {
            finishHandler.finish(new FinishActivityHandler.CancelResult(BaseRequest.Scene.SWITCH_ACCOUNT), null);
            return;
        }

        activity.setContentView(R.layout.netease_mpay_oversea__user_center);

        // Content stays hidden and the loading view stays visible until AccountListTask calls
        // back.
        activity.findViewById(R.id.netease_mpay_oversea__user_center_content).setVisibility(View.GONE);
        activity.findViewById(R.id.netease_mpay_oversea__user_center_loading).setVisibility(View.VISIBLE);

        TitleBarView titleBarUserCenter = (TitleBarView) activity.findViewById(R.id.netease_mpay_oversea__title_bar);
        titleBarUserCenter.setup(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                finishHandler.finish(new FinishActivityHandler.CloseUserCenterResult(), userCenterData.getCallback());
            }
        }, activity.getString(R.string.netease_mpay_oversea__user_center));

        final TextView versionText = (TextView) (activity.findViewById(R.id.netease_mpay_oversea__version));
        // Shows a fixed string in the version view.
        versionText.setText("a1.11.0");

        // True only when both account name and token are non-empty; it decides whether the ID line
        // is shown and whether state-2 entries are enabled.
        final boolean hasId = !TextUtils.isEmpty(userCenterData.accountName) && !TextUtils.isEmpty(userCenterData.accessToken);

        if (hasId) {
            final TextView idText = (TextView) (activity.findViewById(R.id.netease_mpay_oversea__id));
            idText.setText(activity.getString(R.string.netease_mpay_oversea__display_id,
                    userCenterData.accountName));
        } else {
            activity.findViewById(R.id.netease_mpay_oversea__id).setVisibility(View.INVISIBLE);
        }

        // Every outcome uses the SWITCH_ACCOUNT scene: success fills the grid, while an error or a
        // response carrying an id finishes the screen through finishHandler.
        new AccountListTask(activity, userCenterData.gameId, userCenterData.accountName, userCenterData.accessToken,
                new GenericCallbackTask.TaskCallback<UserCenterResponse>() {
                    @Override
                    public void onSuccess(UserCenterResponse result) {
                        showEntries(hasId, result);
                    }

                    @Override
                    public void onError(ServerApiCallback.ErrCode errcode, ApiError error) {
                        // Logout-class error codes end with a LogoutResult; every other error ends
                        // as a cancel that carries the ApiError.
                        if (errcode.isLogout()) {
                            finishHandler.finish(new FinishActivityHandler.LogoutResult(BaseRequest.Scene.SWITCH_ACCOUNT, error), userCenterData.getCallback());
                        } else {
                            finishHandler.finish(new FinishActivityHandler.CancelResult(BaseRequest.Scene.SWITCH_ACCOUNT, error), userCenterData.getCallback());
                        }
                    }

                    @Override
                    public void onSuccessWithId(String account, ProviderInfoResponse result) {
                        // A response with an id ends the center at once with a login result built
                        // from the account name and the response's user id, login token and login
                        // types.
                        finishHandler.finish(new FinishActivityHandler.LoginResult(BaseRequest.Scene.SWITCH_ACCOUNT, account,
                                result.userId, result.loginToken, result.loginTypes), userCenterData.getCallback());
                    }
                }
        ).execute();
    }

    /**
     * Built once per response entry; fixes the enabled flag, the click action and, for built-in
     * types, the title and icon resources, so that EntryAdapter only has to apply them.
     */
    private class EntryItem {
        UserCenterResponse.UserCenterEntry entry;

        SingleClickListener clickListener;
        int titleRes;
        int iconRes;
        boolean isBuiltInType = false;
        boolean enabled = false;

        EntryItem(boolean hasId, final UserCenterResponse.UserCenterEntry entry) {
            this.entry = entry;
            // State 1 is always enabled, state 2 only when hasId is true, and any other non-zero
            // state is shown but disabled; e.g. state 2 with an empty token gives a disabled item.
            this.enabled = entry.state == 1 || (hasId && entry.state == 2);

            if (entry.type.equals(typeSwitch)) {
                isBuiltInType = true;
                titleRes = R.string.netease_mpay_oversea__switch_account;
                iconRes = R.drawable.netease_mpay_oversea__ic_switch_selector;
                clickListener = new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View v) {
                        // Opens account selection for this game; its result returns as
                        // SELECT_SWITCH in onActivityResult.
                        TransmissionData.SelectSwitchData selectSwitchData = new TransmissionData.SelectSwitchData(
                                userCenterData.gameId, true, null);
                        SwitchAccountHandler.start(activity, selectSwitchData);
                    }
                };
            } else if (entry.type.equals(typeBind)) {
                isBuiltInType = true;
                titleRes = R.string.netease_mpay_oversea__bind_account;
                iconRes = R.drawable.netease_mpay_oversea__ic_bind_selector;
                clickListener = new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View v) {
                        // The bind screen receives the current account name, token and login
                        // types, so it works on the account signed in here.
                        TransmissionData.SelectBindData selectBindData = new TransmissionData.SelectBindData(userCenterData.gameId, null, userCenterData.accountName,
                                userCenterData.accessToken, userCenterData.loginTypes);
                        SelectBindHandler.start(activity, selectBindData);
                    }
                };
            } else if (entry.type.equals(typeNewGame)) {
                isBuiltInType = true;
                titleRes = R.string.netease_mpay_oversea__new_guest;
                iconRes = R.drawable.netease_mpay_oversea__ic_new_guest_selector;

                // One runnable is shared by both confirmation paths; it starts a quiet login in
                // the SWITCH_ACCOUNT scene.
                final Runnable createGuestTask = new Runnable() {
                    @Override
                    public void run() {
                        TransmissionData.LoginData data = new TransmissionData.LoginData(userCenterData.gameId, BaseRequest.Scene.SWITCH_ACCOUNT, null);
                        TaskNavigator.openLoginQuiet(activity, data);
                    }
                };

                clickListener = new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View v) {
                        // A current guest is warned that the guest account will be left, while any
                        // other login type is asked to confirm creating a new guest.
                        if (LoginType.GUEST == userCenterData.loginType) {
                            confirmLogin(createGuestTask);
                        } else {
                            confirmCreateGuest(createGuestTask);
                        }
                    }
                };
            } else {
                isBuiltInType = false;
                // Any unrecognised type is a dynamic web entry that opens the entry's url and
                // title in WebHandler; its result returns as WEB_VIEW.
                clickListener = new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View v) {
                        TransmissionData.WebData webData = new TransmissionData.WebData(userCenterData.gameId, BaseRequest.Scene.DYNAMIC_WEB,
                                entry.url, entry.title, userCenterData.getCallback());
                        WebHandler.launch(activity, webData);
                    }
                };
            }
        }

        /**
         * Checks the login type again, so a non-guest caller runs the task without a dialog; for a
         * guest the warning text depends on whether an access token is present, and cancel leaves
         * the screen unchanged.
         */
        private void confirmLogin(final Runnable task) {
            if (LoginType.GUEST == userCenterData.loginType) {
                int alertMessage;

                if (TextUtils.isEmpty(userCenterData.accessToken)) {
                    alertMessage = R.string.netease_mpay_oversea__switch_account_without_login_guest_warnning;
                } else {
                    alertMessage = R.string.netease_mpay_oversea__login_guest_switch_account_warnning;
                }

                final ConfirmDialogHelper confirmDialog = new ConfirmDialogHelper(activity);
                confirmDialog.show(activity.getString(alertMessage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        task.run();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
            } else {
                task.run();
            }
        }

        /**
         * Confirm runs the task and cancel does nothing, so the user simply stays on the center.
         */
        private void confirmCreateGuest(final Runnable task) {
            AlertDialogHelper confirmDialog = new AlertDialogHelper(activity);
            confirmDialog.show(activity.getString(R.string.netease_mpay_oversea__create_new_guest_confirm),
                    activity.getString(R.string.netease_mpay_oversea__confirm_sure),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            task.run();
                        }
                    },
                    activity.getString(R.string.netease_mpay_oversea__confirm_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                        }
                    },
                    false);
        }
    }

    /**
     * Serves the prebuilt, already-filtered item list; an item's id is its position.
     */
    private class EntryAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<EntryItem> items;

        EntryAdapter(Context context, ArrayList<EntryItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EntryItem item = items.get(position);

            // Row views are recycled, so text, icon, enabled state and listener are all set on
            // every call, and nothing from a previous position carries over.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.netease_mpay_oversea__user_center_entry, parent, false);
            }

            TextView titleText = (TextView) convertView.findViewById(R.id.netease_mpay_oversea__user_center_entry_title);
            ImageView iconImage = (ImageView) convertView.findViewById(R.id.netease_mpay_oversea__user_center_entry_icon);

            if (item.isBuiltInType) {
                titleText.setText(item.titleRes);
                iconImage.setImageResource(item.iconRes);
            } else {
                // Server-defined entries show their own title and an icon loaded by IconLoader at
                // the 22 dimension size; when the loader returns null the default selector
                // drawable is shown instead.
                titleText.setText(item.entry.title);

                Bitmap bitmap = IconLoader.load(context, userCenterData.gameId, item.entry.iconUrl,
                        context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_22),
                        context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_22));

                if (bitmap == null) {
                    iconImage.setImageResource(R.drawable.netease_mpay_oversea__ic_default_selector);
                } else {
                    iconImage.setImageBitmap(bitmap);
                }
            }

            // A disabled Android view still consumes touches but never delivers clicks, so setting
            // a listener on a disabled row does not make it act.
            titleText.setEnabled(item.enabled);
            iconImage.setEnabled(item.enabled);
            convertView.setEnabled(item.enabled);

            convertView.setOnClickListener(item.clickListener);

            return convertView;
        }
    }
}

/*
 * Wraps one non-cancelable Dialog that shows the agreement in one of two modes. show fills the
 * labels, from the GlobalInfo given through seProtocolGlobalInfo or else from string resources,
 * and picks the buttons. setUid must come before show so that accept records the right user.
 * mWaitingForAnswer is set by a show that expects an answer and cleared by every button through
 * close. resume reads it to put a dismissed dialog back.
 */
package com.netease.ntunisdk.base.protocol.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.protocol.ProtocolManager;
import com.netease.ntunisdk.base.protocol.data.GlobalInfo;
import com.netease.ntunisdk.base.protocol.data.I18nText;
import com.netease.ntunisdk.base.protocol.data.ProtocolGlobalManager;
import com.netease.ntunisdk.example.unisdkjoybomb.R;

/**
 * The user agreement: its text with accept and reject until the user accepts it (acceptance is
 * recorded for the uid; rejecting ends the game), or with confirm alone when shown on request.
 */
public class ProtocolDialog {
    private static final String TAG = "UniSDK-protocol-dialog";
    private final Activity mActivity;
    private final Dialog mDialog;
    private String mUid;
    private GlobalInfo mGlobalInfo;
    private boolean mWaitingForAnswer;

    public ProtocolDialog(Activity activity) {
        mActivity = activity;
        mDialog = new Dialog(activity, R.style.unisdk_protocol_dialog);
        mDialog.setContentView(R.layout.unisdk_protocol_view);
        // Back key and outside taps don't close it, so only the three buttons do.
        mDialog.setCancelable(false);
        mDialog.findViewById(R.id.unisdk_protocol_accept_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniSdkUtils.i(TAG, "accept, uid = " + mUid);
                // Recorded before closing, in the shared provider from ProtocolGlobalManager.
                ProtocolGlobalManager.getProvider(mActivity).saveConfirmByUid(mUid);
                close();
            }
        });
        mDialog.findViewById(R.id.unisdk_protocol_reject_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniSdkUtils.i(TAG, "reject, uid = " + mUid);
                // Closing first clears the waiting flag, so resume can't show the dialog again
                // while the process is being ended.
                close();
                ProtocolManager.killProcess(mActivity);
            }
        });
        mDialog.findViewById(R.id.unisdk_protocol_confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm records nothing; it is visible only in the forced mode.
                close();
            }
        });
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public void seProtocolGlobalInfo(GlobalInfo globalInfo) {
        mGlobalInfo = globalInfo;
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    /** @param force shown on request, whether accepted or not: only confirm closes it */
    public void show(String text, boolean force) {
        // Without a GlobalInfo or its texts, every label falls back to its string resource.
        I18nText i18n = mGlobalInfo == null ? null : mGlobalInfo.i18n;
        setText(R.id.unisdk_protocol_title_tv, i18n == null ? null : i18n.title, R.string.unisdk_protocol_title);
        setText(R.id.unisdk_protocol_accept_btn, i18n == null ? null : i18n.accept, R.string.unisdk_protocol_accept);
        setText(R.id.unisdk_protocol_reject_btn, i18n == null ? null : i18n.reject, R.string.unisdk_protocol_reject);
        setText(R.id.unisdk_protocol_confirm_btn, i18n == null ? null : i18n.confirm, R.string.unisdk_protocol_confirm);
        ((TextView) mDialog.findViewById(R.id.unisdk_protocol_tv)).setText(text);
        // Forced shows confirm alone; otherwise accept and reject show, with confirm hidden.
        mDialog.findViewById(R.id.unisdk_protocol_accept_btn).setVisibility(force ? View.GONE : View.VISIBLE);
        mDialog.findViewById(R.id.unisdk_protocol_reject_btn).setVisibility(force ? View.GONE : View.VISIBLE);
        mDialog.findViewById(R.id.unisdk_protocol_confirm_btn).setVisibility(force ? View.VISIBLE : View.GONE);
        // Only an unforced show waits for an answer, so only it is brought back by resume.
        mWaitingForAnswer = !force;
        mDialog.show();
    }

    /** Back in the game (onResume): an agreement still waiting for the answer is shown again. */
    public void resume() {
        // The finishing check keeps the dialog from being shown again on an activity that is going
        // away.
        if (mWaitingForAnswer && !mDialog.isShowing() && !mActivity.isFinishing()) {
            mDialog.show();
        }
    }

    private void setText(int viewId, String serverText, int defaultText) {
        TextView view = mDialog.findViewById(viewId);
        // Only null falls back; a non-null server text, even an empty one, is shown as is.
        if (serverText == null) {
            view.setText(defaultText);
        } else {
            view.setText(serverText);
        }
    }

    private void close() {
        mWaitingForAnswer = false;
        mDialog.dismiss();
    }
}

package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.task.modules.ApiError;

/**
 * Message dialogs with up to two buttons.
 */
public class AlertDialogHelper {
    private final Activity activity;

    public AlertDialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void show(String message, String positive, DialogInterface.OnClickListener onPositive,
                     String negative, DialogInterface.OnClickListener onNegative, boolean cancelable) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message).setCancelable(cancelable);
        if (positive != null) {
            builder.setPositiveButton(positive, onPositive);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, onNegative);
        }
        builder.show();
    }

    public void show(ApiError error, DialogInterface.OnClickListener onConfirm) {
        show(error == null ? null : error.reason, activity.getString(R.string.netease_mpay_oversea__confirm_sure), onConfirm, null, null, false);
    }
}

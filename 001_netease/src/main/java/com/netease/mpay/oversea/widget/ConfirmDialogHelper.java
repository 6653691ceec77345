/*
 * Asks a yes/no question through AlertDialogHelper with the SDK's own confirm and cancel labels. A
 * new AlertDialogHelper is made for each call, so its finishing-Activity check applies.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.content.DialogInterface;

import com.netease.mpay.oversea.R;

/**
 * A question with confirm and cancel buttons; each button carries the flow on, so it can't be
 * cancelled otherwise.
 */
public class ConfirmDialogHelper {
    private final Activity activity;

    public ConfirmDialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void show(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnClickListener onCancel) {
        // The six-argument show: no FAQ icon and not cancelable, so the user must press one of the
        // two buttons.
        new AlertDialogHelper(activity).show(message, activity.getString(R.string.netease_mpay_oversea__confirm_sure), onConfirm,
                activity.getString(R.string.netease_mpay_oversea__confirm_cancel), onCancel, false);
    }
}

/*
 * Wraps a ProgressDialog that is created fresh on each show and dropped on dismiss. When no dialog
 * is up, dismiss does nothing and isShowing gives false.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The spinner shown while a task talks to the server.
 */
public class LoadingDialog {
    private final Activity activity;
    private final boolean cancelable;
    private ProgressDialog dialog;

    private LoadingDialog(Activity activity, boolean cancelable) {
        this.activity = activity;
        this.cancelable = cancelable;
    }

    public static LoadingDialog create(Activity activity, boolean cancelable) {
        return new LoadingDialog(activity, cancelable);
    }

    public void show() {
        // A finishing Activity gets no dialog, and isShowing then stays false.
        if (activity != null && !activity.isFinishing()) {
            // Each show makes a new dialog and keeps only that one. Call dismiss before showing
            // again, or the earlier dialog stays on screen with no reference left to close it.
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(cancelable);
            dialog.show();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the reference makes a second dismiss a no-op and isShowing false.
            dialog = null;
        }
    }
}

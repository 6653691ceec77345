package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.DialogInterface;

import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.widget.AlertDialogHelper;

/**
 * Error dialogs shown over the game's activity; type is the SDK's error code (1001, 1002, 1003).
 */
public class DialogHandler {

    public interface Listener {
        void onConfirm();
    }

    public static void show(Activity activity, String gameId, int type, ApiError error, final Listener listener) {
        new AlertDialogHelper(activity).show(error, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }
}

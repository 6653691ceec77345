/*
 * Shows an error dialog built from an ApiError and runs a confirm action once the dialog is
 * clicked. The callback variant resolves the message first and turns confirmation into the game's
 * onFailure call with the given type. Both variants get their text from messageOf.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.DialogInterface;

import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.widget.AlertDialogHelper;

/**
 * Error dialogs shown over the game's activity; type is the SDK's error code (1001 init failed,
 * 1002 login expired, 1003 bind needs a login), handed to the game's onFailure when confirmed.
 */
public class DialogHandler {

    public interface Listener {
        void onConfirm();
    }

    public static void show(Activity activity, String gameId, final int type, ApiError error, final MpayLoginCallback callback) {
        // Resolved once, up front, so the text passed to onFailure is the same text the dialog
        // shows.
        final String message = messageOf(activity, error);
        show(activity, gameId, type, error, new Listener() {
            @Override
            public void onConfirm() {
                if (callback != null) {
                    callback.onFailure(type, message);
                }
            }
        });
    }

    public static void show(Activity activity, String gameId, int type, ApiError error, final Listener listener) {
        // A null error still gets a dialog, with code 0 and empty text; the text is resolved
        // before the helper sees it.
        ApiError shown = new ApiError(error == null ? 0 : error.code, messageOf(activity, error));
        new AlertDialogHelper(activity).show(shown, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null listener leaves the click with nothing to run beyond closing the dialog.
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    /** The error's text, else the text of its string resource. */
    private static String messageOf(Activity activity, ApiError error) {
        if (error == null) {
            return "";
        }
        // The reason wins over the resource. An error built with both, as ServerApi's network
        // error is, shows its reason. A resId of 0 means there is no resource, and the text is
        // then empty.
        if (error.reason == null && error.resId != 0) {
            return activity.getString(error.resId);
        }
        return error.reason == null ? "" : error.reason;
    }
}

/*
 * Builds every SDK message dialog from one layout. Every dialog overload and the named variants
 * end in the seven-argument show; only the button-less message becomes a Toast instead. A button
 * is added only when its label is non-null. Its listener may be null, in which case a click just
 * closes the dialog. Nothing is shown once the Activity is finishing, so the callbacks of a dialog
 * asked for at that point never run.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.tools.Logging;

/**
 * Message dialogs with up to two buttons, and a help icon that opens the FAQ page when a faqUrl
 * is given. A dialog whose button carries the flow on can't be cancelled.
 */
public class AlertDialogHelper {
    /**
     * Used to inflate the layout, to read button strings and to start the FAQ link.
     */
    private final Activity activity;

    /** The one action of a conflict / error prompt, run when the user confirms it. */
    public interface ConflictCallback {
        void onConflict();
    }

    public AlertDialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void show(String message, String positive, DialogInterface.OnClickListener onPositive,
                     String negative, DialogInterface.OnClickListener onNegative, final String faqUrl, boolean cancelable) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Inflated without a parent because the dialog, not a layout, becomes its container.
        View content = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__login_alert_dialog, null);
        ((TextView) content.findViewById(R.id.netease_mpay_oversea__alert_message)).setText(message);
        // A null or empty faqUrl leaves the icon as the layout sets it.
        if (!TextUtils.isEmpty(faqUrl)) {
            View faq = content.findViewById(R.id.netease_mpay_oversea__faq_icon);
            faq.setVisibility(View.VISIBLE);
            faq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFaq(faqUrl);
                }
            });
        }
        // With cancelable false, back and outside taps don't close the dialog. If no button label
        // is given as well, the user has no way to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(content).setCancelable(cancelable);
        if (positive != null) {
            builder.setPositiveButton(positive, onPositive);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, onNegative);
        }
        // The helper keeps no reference to the dialog it shows, so it can't dismiss it later.
        builder.show();
    }

    private void openFaq(String faqUrl) {
        try {
            // ACTION_VIEW hands the URL to whatever app handles it; the dialog stays open behind
            // that app.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(faqUrl)));
        } catch (ActivityNotFoundException e) {
            Logging.logStackTrace(e);
        }
    }

    public void show(String message, String positive, DialogInterface.OnClickListener onPositive,
                     String negative, DialogInterface.OnClickListener onNegative, boolean cancelable) {
        // The same dialog, without a FAQ icon.
        show(message, positive, onPositive, negative, onNegative, null, cancelable);
    }

    /** One button that carries the flow on. */
    public void show(String message, String positive, DialogInterface.OnClickListener onPositive) {
        // Not cancelable, so the user must press the one button. With a null onPositive, that
        // button only closes the dialog.
        show(message, positive, onPositive, null, null, null, false);
    }

    /** A message the user only reads (the web page's alert). */
    public void show(String message, String positive) {
        // Cancelable, with a button that has no listener, so closing the dialog in any way runs no
        // code.
        show(message, positive, null, null, null, null, true);
    }

    /** A short message without buttons (the web page's toast). */
    public void show(String message) {
        // Unlike the other overloads, this shows a Toast rather than a dialog, so there are no
        // buttons and no cancel state.
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /** The server's error text with its FAQ link and a confirm button. */
    public void show(ApiError error, DialogInterface.OnClickListener onConfirm) {
        // A null error gives an empty message and no FAQ icon. Otherwise reason and faqUrl are
        // shown exactly as ApiError holds them. The confirm button uses the SDK's own label, and
        // the dialog can't be cancelled.
        show(error == null ? null : error.reason, activity.getString(R.string.netease_mpay_oversea__confirm_sure), onConfirm,
                null, null, error == null ? null : error.faqUrl, false);
    }

    public void show(ApiError error, final ConflictCallback callback) {
        // Wraps the callback so the confirm button runs onConflict. Since the dialog can't be
        // cancelled, that press is the only way out.
        show(error, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onConflict();
            }
        });
    }

    public void showConfirm(String message, String positive, DialogInterface.OnClickListener onPositive,
                            String negative, DialogInterface.OnClickListener onNegative, String faqUrl, boolean cancelable) {
        // Passes straight to show with the same arguments.
        show(message, positive, onPositive, negative, onNegative, faqUrl, cancelable);
    }

    public void showConfirm(String message, String positive, DialogInterface.OnClickListener onPositive,
                            String negative, DialogInterface.OnClickListener onNegative, boolean cancelable) {
        // Passes straight to show without a FAQ icon.
        show(message, positive, onPositive, negative, onNegative, null, cancelable);
    }

    public void showChoiceDialog(String message, String positive, DialogInterface.OnClickListener onPositive,
                                 String negative, DialogInterface.OnClickListener onNegative, String faqUrl, boolean cancelable) {
        // Passes straight to the seven-argument show.
        show(message, positive, onPositive, negative, onNegative, faqUrl, cancelable);
    }

    /**
     * Conflict and error prompts are built the same way; only the method name differs.
     */
    public void showConflict(ApiError error, ConflictCallback callback) {
        show(error, callback);
    }

    public void showError(ApiError error, ConflictCallback callback) {
        show(error, callback);
    }

    public void showError(ApiError error) {
        // The cast picks the OnClickListener overload, because a bare null would match the
        // ConflictCallback one too and not compile. The confirm button then only closes the
        // dialog.
        show(error, (DialogInterface.OnClickListener) null);
    }

    /**
     * Same as the three-argument show: one button, not cancelable.
     */
    public void showAlert(String message, String positive, DialogInterface.OnClickListener onPositive) {
        show(message, positive, onPositive);
    }

    public void showMessage(String message, String positive, DialogInterface.OnClickListener onPositive) {
        show(message, positive, onPositive);
    }

    /**
     * Same as show(String): a Toast, not a dialog.
     */
    public void showMessage(String message) {
        show(message);
    }
}

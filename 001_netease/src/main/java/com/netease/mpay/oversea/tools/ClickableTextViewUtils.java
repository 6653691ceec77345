/*
 * Copies text to the system clipboard through the Activity's clipboard service and reports whether
 * it could.
 */
package com.netease.mpay.oversea.tools;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClickableTextViewUtils {

    /**
     * Puts the text on the clipboard; false when there is no clipboard to put it on.
     */
    public static boolean copy(Activity activity, String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        // The new clip has a null label and replaces the current primary clip.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        return true;
    }
}

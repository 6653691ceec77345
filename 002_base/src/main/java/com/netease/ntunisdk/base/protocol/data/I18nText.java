/*
 * Holds the four server texts for the agreement dialog as public fields; isIncomplete decides
 * whether the set can be used at all.
 */
package com.netease.ntunisdk.base.protocol.data;

import android.text.TextUtils;

/** The agreement dialog's texts as the server sends them for the current language. */
public class I18nText {
    public String title;
    public String confirm;
    public String accept;
    public String reject;

    /** True when any of the four texts is missing: then none of them is used. */
    public boolean isIncomplete() {
        // TextUtils.isEmpty treats null and the empty string alike, so an empty text also marks
        // the set incomplete.
        return TextUtils.isEmpty(title) || TextUtils.isEmpty(confirm)
                || TextUtils.isEmpty(accept) || TextUtils.isEmpty(reject);
    }

    @Override
    public String toString() {
        return "I18nText{title=" + title + ", confirm=" + confirm + ", accept=" + accept
                + ", reject=" + reject + "}";
    }
}

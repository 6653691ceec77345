/*
 * Builds display tags that combine a label with an optional "(#userId-id)" suffix. The user id
 * comes from the device info store for the builder's uid. The result is empty whenever the label
 * is empty.
 */
package com.netease.mpay.oversea.common;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.module.TokenInfo;
import com.netease.mpay.oversea.storage.store.DeviceInfoStore;

public class Tag {

    public static class TagBuilder {

        private String label;
        private String detail;
        private String uid;

        /**
         * Label and detail start empty, so build() returns "" until a label is set.
         */
        public TagBuilder(String uid) {
            this.uid = uid;
            label = "";
            detail = "";
        }

        /**
         * The label is left unchanged when the activity is null or finishing.
         */
        public TagBuilder withLabelRes(Activity activity, int text) {
            if (activity != null && !activity.isFinishing()) {
                label = activity.getString(text);
            }
            return this;
        }

        /**
         * Builds the suffix from the stored user id and the given id: "123" and 7 give "(#123-7)",
         * only "123" gives "(#123)", and only 7 gives "(#7)". With neither, the suffix stays
         * unchanged.
         */
        public TagBuilder withDetailId(Activity activity, Integer id) {
            if (activity != null && !activity.isFinishing()) {
                // An empty uid skips the store lookup, so only the id can appear in the suffix.
                TokenInfo tokenInfo = TextUtils.isEmpty(uid) ? null : new DeviceInfoStore(activity, uid).getDeviceInfo();
                String userId = tokenInfo == null || TextUtils.isEmpty(tokenInfo.userId) ? "" : tokenInfo.userId;
                if (id != null || !TextUtils.isEmpty(userId)) {
                    StringBuilder detailString = new StringBuilder();
                    detailString.append("(#");
                    if (!TextUtils.isEmpty(userId))
                        detailString.append(userId);
                    if (id != null) {
                        // The hyphen is added only when both parts are present.
                        if (!TextUtils.isEmpty(userId))
                            detailString.append("-");

                        detailString.append(id);
                    }
                    detailString.append(")");
                    detail = detailString.toString();
                }
            }
            return this;
        }

        public TagBuilder withLabel(String labelText) {
            label = labelText;
            return this;
        }

        private String composeText() {
            // An empty or null label hides the detail as well, so the whole tag becomes "".
            if (TextUtils.isEmpty(label)) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            builder.append(label);
            builder.append(detail);
            return builder.toString();
        }

        public Tag build() {
            return new Tag(composeText());
        }

    }

    private String value;

    public Tag(String v) {
        value = v;
    }

    public String getValue() {
        return value;
    }
}

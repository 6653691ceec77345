/*
 * Holds the user center entries parsed from a reply. Each entry is read from one JSON object by
 * parseEntry, which gives null for an object without a type.
 */
package com.netease.mpay.oversea.task.modules.response;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The user center's entries, in the server's order.
 */
public class UserCenterResponse extends Response {
    public ArrayList<UserCenterEntry> entries = new ArrayList<UserCenterEntry>();

    public void addEntry(UserCenterEntry entry) {
        entries.add(entry);
    }

    public static class UserCenterEntry {
        public String type;
        public String title;
        public String url;
        public String iconUrl;
        public int state;

        /**
         * Null for an entry without a type.
         */
        public static UserCenterEntry parseEntry(JSONObject object) {
            UserCenterEntry entry = new UserCenterEntry();
            entry.type = object.optString("type", null);
            // A missing type ends parsing here, so the caller must skip the null.
            if (entry.type == null) {
                return null;
            }
            // A missing title or url gives an empty string, a missing icon gives null, and a
            // missing state gives 0.
            entry.title = object.optString("title");
            entry.url = object.optString("url");
            entry.iconUrl = object.optString("icon", null);
            entry.state = object.optInt("state");
            return entry;
        }
    }
}

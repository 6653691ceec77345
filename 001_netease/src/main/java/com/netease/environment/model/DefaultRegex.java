/*
 * Supplies the fallback review rules as JSON: groups (nickname, shield, intercept), each mapping a
 * rule key to a regex.
 */
package com.netease.environment.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rules the review uses when no rules file can be read: names that pass for staff are kept
 * from nicknames, abuse is shielded and advertising (links, long numbers) is intercepted.
 */
public class DefaultRegex {
    /**
     * The Java text "\\\\." becomes "\\." in JSON, which parses to the regex \. (a literal dot).
     */
    private static final String REGEX =
            "{\"regex\":{"
            + "\"nickname\":{\"1001\":\"(^|[^a-z])(gm|admin|official)([^a-z]|$)\"},"
            + "\"shield\":{\"2001\":\"idiot|stupid|moron\"},"
            + "\"intercept\":{\"3001\":\"https?://|www\\\\.\",\"3002\":\"\\\\d{7,}\"}"
            + "}}";

    public JSONObject getRegexObject() {
        try {
            // Each call parses a new object, so a caller that changes its copy leaves the others
            // untouched.
            return new JSONObject(REGEX);
        } catch (JSONException e) {
            // The text is a constant, so this can fail only if the constant is edited into invalid
            // JSON.
            throw new IllegalStateException(e);
        }
    }
}

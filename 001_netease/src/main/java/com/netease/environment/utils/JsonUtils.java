/*
 * Builds the small JSON answer that every review returns, with code, message and rule key.
 */
package com.netease.environment.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /** The review's answer: its code, a message and the key of the matching rule ("-1" for none). */
    public static String getResultJsonString(int code, String message, String regexKey) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            // org.json drops a key whose value is null, so a null message leaves "message" out of
            // the answer.
            result.put("message", message);
            result.put("regex", regexKey);
        } catch (JSONException e) {
            // The keys are fixed literals; on failure, whatever was already put is still returned.
            e.printStackTrace();
        }
        return result.toString();
    }
}

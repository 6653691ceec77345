// Stand-in for the Facebook Android SDK 4.x's GraphResponse (com.facebook): the answer of the
// stand-in Graph API (GraphRequest), a JSON object or an error message.
package com.facebook;

import org.json.JSONObject;

/**
 * No getError(), unlike the SDK; the error shows only in toString.
 */
public class GraphResponse {
    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return "{Response: " + (error == null ? "graphObject: " + jsonObject : "error: " + error) + "}";
    }
}

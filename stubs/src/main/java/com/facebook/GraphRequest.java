// Stand-in for the Facebook Android SDK 4.x's GraphRequest (com.facebook). The Graph API is
// answered from this stand-in's social graph: a run or a test adds users (GraphRequest.addUser),
// friendships (addFriends) and marks who plays the game (appUsers). Requests read and write it:
// a user's fields, friends who play (/friends) and who don't (/invitable_friends), the game's
// scores, achievements, posts made by shares (/feed and the other dialog edges) and live videos.
// A request with no current token, or one for an unknown user, gets an error. The callback runs
// on the main thread, as the SDK's executeAsync does.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /** Users by id (id, name, email, gender, birthday, hometown, ...). */
    public static final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
    /** Users who play this game. */
    public static final Set<String> appUsers = ConcurrentHashMap.newKeySet();
    /** Friends of each user. */
    public static final Map<String, Set<String>> friends = new ConcurrentHashMap<String, Set<String>>();
    /** The game's score of each user. */
    public static final Map<String, Integer> scores = new ConcurrentHashMap<String, Integer>();
    /** Achievements each user has for this game. */
    public static final Map<String, Set<String>> achievements = new ConcurrentHashMap<String, Set<String>>();
    /** Objects posted under each user, by edge ("feed", "live_videos", ...): their parameters and "id". */
    public static final Map<String, List<JSONObject>> posts = new ConcurrentHashMap<String, List<JSONObject>>();

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod method;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.method = method;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    /** Adds a user to the graph (fields: name/value pairs); returns the user's JSON. */
    public static JSONObject addUser(String id, String... fields) throws JSONException {
        JSONObject user = new JSONObject().put("id", id);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            user.put(fields[i], fields[i + 1]);
        }
        users.put(id, user);
        return user;
    }

    /** Makes the two users friends. */
    public static void addFriends(String a, String b) {
        edges(friends, a).add(b);
        edges(friends, b).add(a);
    }

    /** Empties the graph. */
    public static void clear() {
        users.clear();
        appUsers.clear();
        friends.clear();
        scores.clear();
        achievements.clear();
        posts.clear();
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The SDK's executeAsync returns a GraphRequestAsyncTask and builds the answer on a background
     * task; this one returns nothing and builds it on the main thread too.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response;
                try {
                    response = answer();
                } catch (JSONException e) {
                    response = new GraphResponse(null, e.getMessage());
                }
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() throws JSONException {
        if (accessToken == null || !users.containsKey(accessToken.getUserId())) {
            return new GraphResponse(null, "Invalid OAuth access token");
        }
        String[] path = graphPath.replaceFirst("^/", "").split("/");
        String node = "me".equals(path[0]) ? accessToken.getUserId() : path[0];
        String edge = path.length > 1 ? path[1] : "";
        if (!users.containsKey(node)) {
            return new GraphResponse(null, "Unsupported get request: object " + node + " does not exist");
        }
        if (edge.isEmpty() && method == HttpMethod.GET) {
            return ok(fields(users.get(node), parameters.getString("fields", "id,name")));
        }
        if ("friends".equals(edge) || "invitable_friends".equals(edge)) {
            boolean inGame = "friends".equals(edge);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (String id : edges(friends, node)) {
                if (appUsers.contains(id) == inGame) {
                    list.add(fields(users.get(id), "id,name,picture"));
                }
            }
            return ok(data(list));
        }
        if ("scores".equals(edge) && method == HttpMethod.GET) {
            return ok(data(scoresSeenBy(node)));
        }
        if ("scores".equals(edge) && method == HttpMethod.POST) {
            scores.put(node, parameters.getInt("score"));
            return ok(new JSONObject().put("success", true));
        }
        if ("achievements".equals(edge) && method != HttpMethod.GET) {
            String achievement = parameters.getString("achievement");
            Set<String> had = edges(achievements, node);
            boolean changed = method == HttpMethod.POST ? had.add(achievement) : had.remove(achievement);
            return ok(new JSONObject().put("success", changed));
        }
        if (!edge.isEmpty() && method == HttpMethod.POST) {
            return ok(post(node, edge, parameters));
        }
        return new GraphResponse(null, "Unsupported " + method + " request: " + graphPath);
    }

    /** Posts an object with these parameters under the user's edge; returns it with its new id. */
    static JSONObject post(String userId, String edge, Bundle params) throws JSONException {
        String id = userId + "_" + UUID.randomUUID().toString().replace("-", "");
        JSONObject object = new JSONObject().put("id", id);
        for (String key : params.keySet()) {
            object.put(key, String.valueOf(params.get(key)));
        }
        if ("live_videos".equals(edge)) {
            object.put("stream_url", "rtmp://live-api.facebook.com:80/rtmp/" + id);
            object.put("secure_stream_url", "rtmps://live-api-s.facebook.com:443/rtmp/" + id);
        }
        List<JSONObject> list = posts.get(userId + "/" + edge);
        if (list == null) {
            list = new CopyOnWriteArrayList<JSONObject>();
            posts.put(userId + "/" + edge, list);
        }
        list.add(object);
        return object;
    }

    private static List<JSONObject> scoresSeenBy(String userId) throws JSONException {
        List<String> players = new ArrayList<String>(edges(friends, userId));
        players.add(userId);
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (String id : players) {
            if (scores.containsKey(id)) {
                list.add(new JSONObject().put("score", scores.get(id)).put("user", fields(users.get(id), "id,name")));
            }
        }
        Collections.sort(list, (a, b) -> b.optInt("score") - a.optInt("score"));
        return list;
    }

    /** The user's named fields; "picture" (with or without modifiers) is the user's picture URL. */
    private static JSONObject fields(JSONObject user, String names) throws JSONException {
        JSONObject result = new JSONObject();
        for (String name : names.split(",")) {
            name = name.replaceFirst("\\..*", "");
            if ("picture".equals(name)) {
                String url = "https://graph.facebook.com/" + user.getString("id") + "/picture";
                result.put(name, new JSONObject().put("data", new JSONObject().put("url", url)));
            } else if (user.has(name)) {
                result.put(name, user.get(name));
            }
        }
        return result;
    }

    private static JSONObject data(List<JSONObject> list) throws JSONException {
        return new JSONObject().put("data", new JSONArray(list));
    }

    private static GraphResponse ok(JSONObject json) {
        return new GraphResponse(json, null);
    }

    private static Set<String> edges(Map<String, Set<String>> map, String userId) {
        Set<String> set = map.get(userId);
        if (set == null) {
            set = ConcurrentHashMap.newKeySet();
            map.put(userId, set);
        }
        return set;
    }
}

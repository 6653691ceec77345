package com.netease.mpay.oversea.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the account SDK's sign-in server, on 127.0.0.1: devices, users and their bound
 * accounts, tokens, roles and orders are kept in memory and every answer is computed from the
 * request and what was stored. Errors come as {"code":..., "reason":...} with an HTTP error status.
 */
public class AccountServer {
    static final int TOKEN_INVALID = 1301, ACCOUNT_CHANGED = 1303, DEVICE_UNKNOWN = 1307;
    static final int GUEST = 1, GOOGLE = 3, FACEBOOK = 4, TWITTER = 5, DMM = 6;

    static class User {
        String id, account, loginToken, token;
        TreeMap<Integer, String> bound = new TreeMap<Integer, String>();
        /** Every token issued to the user: a new one leaves the earlier ones valid. */
        Set<String> tokens = new HashSet<String>();
    }

    private HttpServer http;
    private int port;
    public final Map<String, String> devicesByUuid = new HashMap<String, String>();
    public final Map<String, User> users = new HashMap<String, User>();
    /** (type + ":" + the provider's id for the person) -> user id */
    private final Map<String, String> identities = new HashMap<String, String>();
    public final Map<String, String> roles = new LinkedHashMap<String, String>();
    public final List<JSONObject> orders = new ArrayList<JSONObject>();
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    /** Stops answering; start() listens again on the same port with what was stored. */
    public synchronized void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    private static class ApiException extends Exception {
        final int status, code;

        ApiException(int status, int code, String reason) {
            super(reason);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
        p.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
        int status = 200;
        String body;
        try {
            synchronized (this) {
                requests.add(exchange.getRequestMethod() + " " + path);
                body = answer(path, p);
            }
        } catch (ApiException e) {
            status = e.status;
            body = "{\"code\":" + e.code + ",\"reason\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException e) {
            status = 400;
            body = "{\"code\":400,\"reason\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private String answer(String path, Map<String, String> p) throws ApiException, JSONException {
        if (path.equals("/version") || path.startsWith("/test/echo/")) {
            return "{}";
        }
        if (path.startsWith("/api/help/")) {
            return "<html><body>" + path.substring(10) + " " + p.get("app_id") + " " + p.get("error_code") + "</body></html>";
        }
        if (path.equals("/api/games/config")) {
            return gameConfig(p).toString();
        }
        if (path.equals("/api/devices/init")) {
            String uuid = need(p, "uuid");
            String id = devicesByUuid.get(uuid);
            if (id == null) {
                id = "dev" + (devicesByUuid.size() + 1);
                devicesByUuid.put(uuid, id);
            }
            return new JSONObject().put("device", new JSONObject().put("id", id)).toString();
        }
        checkDevice(p);
        String page = webPage(path, p);
        if (page != null) {
            return page;
        }
        switch (path) {
            case "/api/users/login/guest": {
                String account = p.get("account");
                User user = account == null || account.isEmpty() ? null : users.get(identities.get(GUEST + ":" + account));
                return login(user != null ? user : newUser(GUEST, null), p).toString();
            }
            case "/api/users/login/v2/sdk_token": {
                User user = auth(p);
                user.tokens.add(user.token = UUID.randomUUID().toString());
                return userJson(user).toString();
            }
            case "/api/users/login/v2/google":
                // Google's sign-in gives a server a one-time authorization code, which the server
                // must exchange with Google to learn the person's id. Here the code string itself
                // is taken as the id, so sending the same auth_code again finds the same user.
                return provider(GOOGLE, need(p, "auth_code"), p);
            case "/api/users/login/v2/facebook":
                return provider(FACEBOOK, need(p, "account"), p);
            case "/api/users/login/v2/twitter":
                return provider(TWITTER, twitterAccount(need(p, "auth_credential")), p);
            case "/api/users/login/v2/dmm":
                return provider(DMM, new JSONObject(need(p, "dmm_token")).getString("olg_id"), p);
            case "/api/users/unbind": {
                User user = auth(p);
                int type = Integer.parseInt(need(p, "type"));
                identities.remove(type + ":" + user.bound.remove(type));
                return userJson(user).toString();
            }
            case "/api/games/user/info": {
                User user = auth(p);
                JSONObject bound = new JSONObject();
                for (Map.Entry<Integer, String> e : user.bound.entrySet()) {
                    bound.put(String.valueOf(e.getKey()), new JSONObject().put("nickname", e.getValue()));
                }
                return new JSONObject().put("user", new JSONObject().put("id", user.id).put("bound_accounts", bound)).toString();
            }
            case "/api/games/user_center/config": {
                // state 1: open to all, 2: open to a logged-in user
                JSONArray entries = new JSONArray()
                        .put(new JSONObject().put("type", "switch").put("title", "Switch account").put("state", 1))
                        .put(new JSONObject().put("type", "new_game").put("title", "New game").put("state", 1))
                        .put(new JSONObject().put("type", "faq").put("title", "Help").put("state", 1)
                                .put("url", url() + "/api/help/review?app_id=" + p.get("app_id")));
                if (p.get("user_id") != null && users.containsKey(p.get("user_id"))) {
                    entries.put(new JSONObject().put("type", "bind").put("title", "Bind account").put("state", 2));
                    entries.put(new JSONObject().put("type", "migrate_code").put("title", "Migrate code").put("state", 2)
                            .put("url", url() + "/migrate?" + query(p, "device_id", "app_id", "user_id")));
                }
                return new JSONObject().put("user_center", new JSONObject().put("entrance", entries)).toString();
            }
            case "/api/users/roles": {
                User user = auth(p);
                String info = new JSONObject(need(p, "role_info")).put("role_id", need(p, "role_id")).toString();
                roles.put(user.id + "/" + p.get("role_id"), info);
                return new JSONObject().put("role", info).toString();
            }
            case "/api/orders/upload/google": {
                User user = auth(p);
                JSONArray list = new JSONArray(need(p, "orders"));
                for (int i = 0; i < list.length(); i++) {
                    orders.add(list.getJSONObject(i).put("user_id", user.id));
                }
                return new JSONObject().put("uploaded", list.length()).toString();
            }
            default:
                throw new ApiException(404, 404, "no such endpoint " + path);
        }
    }

    private JSONObject gameConfig(Map<String, String> p) throws JSONException {
        JSONObject types = new JSONObject();
        for (String name : new String[]{"google", "facebook", "twitter", "dmm"}) {
            types.put(name, new JSONObject().put("enable", true));
        }
        types.put("steam", new JSONObject().put("enable", true).put("url", url() + "/steam/bind"));
        types.put("migrate_code", new JSONObject().put("enable", true).put("url", url() + "/migrate"));
        types.put("unbind_account", new JSONObject().put("enable", true));
        JSONObject config = new JSONObject()
                .put("debug_mode", "1".equals(p.get("debug_mode")))
                .put("account_type", types)
                .put("server_list", new JSONObject().put("expire", 3600).put("version", "1")
                        .put("domains", new JSONArray().put(url())))
                .put("text", new JSONObject().put("bind_user_description", "Bind your account")
                        .put("switch_account_description", "Choose an account").put("load_user_confirm", "Continue?"))
                .put("jsbridge_whitelist", new JSONArray().put("127.0.0.1"));
        return new JSONObject().put("game_config", config);
    }

    /** Logs in the person the provider named: binds them to bind_user_id when asked. */
    private String provider(int type, String identity, Map<String, String> p) throws ApiException, JSONException {
        String key = type + ":" + identity;
        if (p.get("bind_user_id") != null) {
            Map<String, String> bindAuth = new HashMap<String, String>(p);
            bindAuth.put("user_id", p.get("bind_user_id"));
            bindAuth.put("token", p.get("bind_user_token"));
            User user = auth(bindAuth);
            user.bound.put(type, identity);
            identities.put(key, user.id);
            return login(user, p).toString();
        }
        User user = users.get(identities.get(key));
        // a background re-login (scene refresh) of the stored user whose provider account now
        // belongs to another user, or to none
        String origin = p.get("origin_user_id");
        if ("refresh".equals(p.get("scene")) && origin != null && (user == null || !user.id.equals(origin))) {
            throw new ApiException(403, ACCOUNT_CHANGED, "account changed");
        }
        return login(user != null ? user : newUser(type, identity), p).toString();
    }

    /** The Twitter user's token, from the signed OAuth Echo headers (auth_credential, a JSON object). */
    private static String twitterAccount(String echoHeaders) throws ApiException, JSONException {
        // With Twitter's OAuth Echo, the receiving server passes these headers on to Twitter's
        // credential URL to have them verified and to learn the user. Here no such request is made
        // and nothing is verified: the oauth_token value inside the Authorization header is taken
        // as the person's identity.
        String authorization = new JSONObject(echoHeaders).getString("X-Verify-Credentials-Authorization");
        for (String part : authorization.substring("OAuth ".length()).split(", ")) {
            if (part.startsWith("oauth_token=")) {
                return part.substring("oauth_token=\"".length(), part.length() - 1);
            }
        }
        throw new ApiException(401, TOKEN_INVALID, "no oauth_token");
    }

    private User newUser(int type, String identity) {
        User user = new User();
        user.id = "u" + (users.size() + 1);
        user.account = type == GUEST ? "guest-" + UUID.randomUUID().toString().substring(0, 8) : identity;
        user.bound.put(type, user.account);
        users.put(user.id, user);
        identities.put(type + ":" + user.account, user.id);
        return user;
    }

    private JSONObject login(User user, Map<String, String> p) throws JSONException {
        user.tokens.add(user.token = UUID.randomUUID().toString());
        user.loginToken = UUID.randomUUID().toString();
        return userJson(user).put("confirm_message", "");
    }

    private JSONObject userJson(User user) throws JSONException {
        JSONArray types = new JSONArray();
        for (Integer type : user.bound.keySet()) {
            types.put(type);
        }
        return new JSONObject().put("user", new JSONObject().put("id", user.id).put("account", user.account)
                .put("login_token", user.loginToken).put("token", user.token).put("bound_account_types", types));
    }

    private User auth(Map<String, String> p) throws ApiException {
        User user = users.get(p.get("user_id"));
        if (user == null || !user.tokens.contains(p.get("token"))) {
            throw new ApiException(401, TOKEN_INVALID, "login expired");
        }
        return user;
    }

    private void checkDevice(Map<String, String> p) throws ApiException {
        if (!devicesByUuid.containsValue(p.get("device_id"))) {
            throw new ApiException(403, DEVICE_UNKNOWN, "unknown device");
        }
    }

    private static String need(Map<String, String> p, String key) throws ApiException {
        String value = p.get(key);
        if (value == null || value.isEmpty()) {
            throw new ApiException(400, 400, "missing " + key);
        }
        return value;
    }

    /** A query string or form body as a map (also for the other stand-in servers). */
    public static Map<String, String> parse(String qs) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (qs != null && !qs.isEmpty()) {
            for (String pair : qs.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!value.isEmpty()) {
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bos.write(buffer, 0, n);
        }
        return bos.toByteArray();
    }

    // Web pages and the endpoints their scripts call: the Steam sign-in page (a Steam account is
    // named by its Steam id) and the migrate-code page, which shows a logged-in user the code that
    // logs that account in on another device and logs in with a code. The scripts speak to the
    // SDK through its bridge object NMOJSBridgeNative; the SDK answers by calling
    // NMOJSBridge.Common.setSdkToken and NMOJSBridgeCommon.prototype.setCopyStatus.
    static final int STEAM = 7, LOGIN_CONFLICT = 1302;
    /** migrate code -> user id */
    private final Map<String, String> migrateCodes = new HashMap<String, String>();

    /** The answer for a page or one of the pages' endpoints; null for another path. */
    private String webPage(String path, Map<String, String> p) throws ApiException, JSONException {
        switch (path) {
            case "/steam/bind":
                return loginPage("Steam", "/steam/login", "steam_id", p, "");
            case "/steam/login": {
                String steamId = need(p, "steam_id");
                String owner = identities.get(STEAM + ":" + steamId);
                if (p.get("bind_user_id") != null && owner != null && !owner.equals(p.get("bind_user_id"))) {
                    throw new ApiException(409, LOGIN_CONFLICT, "This Steam account belongs to another account");
                }
                return provider(STEAM, steamId, p);
            }
            case "/migrate":
                return loginPage("Migrate code", "/user_center/migrate_code/login", "migrate_code", p,
                        p.get("user_id") == null ? "" : MIGRATE_CODE_SCRIPT);
            case "/user_center/migrate_code": {
                User user = auth(p);
                String code = null;
                for (Map.Entry<String, String> e : migrateCodes.entrySet()) {
                    code = e.getValue().equals(user.id) ? e.getKey() : code;
                }
                if (code == null) {
                    code = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
                    migrateCodes.put(code, user.id);
                }
                return new JSONObject().put("migrate_code", code).toString();
            }
            case "/user_center/migrate_code/login": {
                User user = users.get(migrateCodes.get(need(p, "migrate_code")));
                if (user == null) {
                    throw new ApiException(404, 404, "No account has this migrate code");
                }
                return login(user, p).toString();
            }
            default:
                return null;
        }
    }

    private static final String LOGIN_SCRIPT = "function submitLogin(form, field) {\n"
            + "  if (!form[field].value) { NMOJSBridgeNative.alert('Please fill in ' + form[field].placeholder); return false; }\n"
            + "  fetch(form.action, {method: 'POST', body: new URLSearchParams(new FormData(form))})\n"
            + "    .then(function (r) { return r.json(); })\n"
            + "    .then(function (j) { if (j.code) NMOJSBridgeNative.onError(j.code, j.reason);\n"
            + "      else NMOJSBridgeNative.onUserLogin(JSON.stringify(j)); });\n"
            + "  return false;\n}\n";

    private static final String MIGRATE_CODE_SCRIPT = "var query = new URLSearchParams(location.search);\n"
            + "var NMOJSBridge = {Common: {setSdkToken: function (token) {\n"
            + "  fetch('/user_center/migrate_code', {method: 'POST', body: new URLSearchParams({device_id: query.get('device_id'),\n"
            + "      app_id: query.get('app_id'), user_id: query.get('user_id'), token: token})})\n"
            + "    .then(function (r) { return r.json(); })\n"
            + "    .then(function (j) { if (j.code) NMOJSBridgeNative.onError(j.code, j.reason);\n"
            + "      else document.getElementById('code').textContent = j.migrate_code; });\n"
            + "}}};\n"
            + "function NMOJSBridgeCommon() {}\n"
            + "NMOJSBridgeCommon.prototype.setCopyStatus = function (copied) { NMOJSBridgeNative.toast(copied ? 'Copied' : 'Not copied'); };\n"
            + "NMOJSBridgeNative.getSDKToken();\n";

    /** A sign-in form: its field and the page's own query go to action; the script hands on the reply. */
    private static String loginPage(String title, String action, String field, Map<String, String> query, String script) {
        StringBuilder html = new StringBuilder("<html><head><title>").append(title).append("</title></head><body>\n");
        if (!script.isEmpty()) {
            html.append("<p>Your migrate code: <b id=\"code\"></b> <button onclick=\"NMOJSBridgeNative.saveToClipboard(")
                    .append("document.getElementById('code').textContent)\">Copy</button></p>\n");
        }
        html.append("<form action=\"").append(action).append("\" method=\"post\" onsubmit=\"return submitLogin(this, '")
                .append(field).append("')\">\n");
        for (Map.Entry<String, String> e : query.entrySet()) {
            html.append("<input type=\"hidden\" name=\"").append(escape(e.getKey())).append("\" value=\"")
                    .append(escape(e.getValue())).append("\">\n");
        }
        html.append("<input name=\"").append(field).append("\" placeholder=\"").append(title).append("\">\n")
                .append("<button>Log in</button></form>\n<script>\n").append(LOGIN_SCRIPT).append(script)
                .append("</script></body></html>");
        return html.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String query(Map<String, String> p, String... keys) {
        StringBuilder qs = new StringBuilder();
        for (String key : keys) {
            try {
                qs.append(qs.length() == 0 ? "" : "&").append(key).append('=')
                        .append(java.net.URLEncoder.encode(String.valueOf(p.get(key)), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return qs.toString();
    }
}

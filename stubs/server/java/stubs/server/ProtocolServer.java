package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the user agreement's update server (the COMPACT_URL the UniSDK reads): it keeps
 * one agreement (its id, its version and text, the dialog's texts) and answers /latest.json with
 * its description (version, i18n texts, the URL of the Base64 text and the MD5 of the text) and
 * /text/{version} with the text of that version, Base64-encoded.
 */
public class ProtocolServer {
    private final HttpServer mServer;
    private final int mProtocolId;
    private final Map<Integer, String> mTexts = Collections.synchronizedMap(new LinkedHashMap<Integer, String>());
    private volatile int mVersion;
    /** The dialog's texts ("unisdk_protocol_title", "_confirm", "_accept", "_reject"). */
    public final Map<String, String> i18n = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Each request's path, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public ProtocolServer(int protocolId) throws IOException {
        mProtocolId = protocolId;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** What runs set COMPACT_URL to. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/latest.json";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Publishes a new version of the agreement. */
    public synchronized int publish(String text) {
        mVersion++;
        mTexts.put(mVersion, text);
        return mVersion;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        if (path.equals("/latest.json")) {
            send(ex, 200, describe());
        } else if (path.startsWith("/text/") && mTexts.containsKey(parseVersion(path))) {
            byte[] text = mTexts.get(parseVersion(path)).getBytes(StandardCharsets.UTF_8);
            send(ex, 200, Base64.getEncoder().encodeToString(text));
        } else {
            send(ex, 404, "");
        }
    }

    private static int parseVersion(String path) {
        try {
            return Integer.parseInt(path.substring("/text/".length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private synchronized String describe() {
        try {
            JSONObject json = new JSONObject();
            json.put("VersionId", new JSONObject().put("Id", mProtocolId));
            json.put("Id", mVersion);
            json.put("i18n", new JSONObject(i18n));
            if (mVersion > 0) {
                String base = url().substring(0, url().lastIndexOf('/'));
                json.put("FullTextBase64HttpsUrl", base + "/text/" + mVersion);
                json.put("Hash", md5Hex(mTexts.get(mVersion)));
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

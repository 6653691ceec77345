package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the download engine's servers: the CDNs (files with Range requests), the config
 * host ({projectId}.mbdl), the HTTPDNS services and the usage-log host. NetUtil.sLocalServer sends
 * every request here with the original host as the first path segment, so one server on 127.0.0.1
 * answers them all by host and path.
 */
public class DownloadServer {

    private final HttpServer mServer;
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final Map<String, Long> mClaimedSizes = new ConcurrentHashMap<>();
    private final Map<String, String> mConfigs = new ConcurrentHashMap<>();
    private final Map<String, List<String>> mDns = new ConcurrentHashMap<>();
    private final Set<String> mFailingHosts = ConcurrentHashMap.newKeySet();
    /** Each request as "host /path?query range=...". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The query parameters of each usage log received. */
    public final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static final int CHUNK = 64 * 1024;
    /** A pause after each 64 KiB of a file, so that a test can act while a transfer is on. */
    public volatile int chunkDelayMs;

    public DownloadServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        mServer.start();
    }

    public String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Served under any CDN host at /{path}. */
    public void putFile(String pPath, byte[] pData) {
        mFiles.put(pPath, pData);
    }

    /** Answers pPath with this Content-Length and no body (a file too big for the disk). */
    public void claimSize(String pPath, long pSize) {
        mClaimedSizes.put(pPath, pSize);
    }

    public void putConfig(String pProjectId, String pJson) {
        mConfigs.put(pProjectId, pJson);
    }

    /** HTTPDNS answers for a name ("httpdns" is the edge list the entry service gives). */
    public void dns(String pName, String... pIps) {
        List<String> ips = new ArrayList<>();
        Collections.addAll(ips, pIps);
        mDns.put(pName, ips);
    }

    public void setFailing(String pHost, boolean pFailing) {
        if (pFailing) {
            mFailingHosts.add(pHost);
        } else {
            mFailingHosts.remove(pHost);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        int slash = path.indexOf('/', 1);
        String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String rest = slash < 0 ? "" : path.substring(slash + 1);
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(host + " /" + rest + (query == null ? "" : "?" + query) + (range == null ? "" : " range=" + range));
        Map<String, String> params = parse(query);
        try {
            if (mFailingHosts.contains(host)) {
                send(ex, 503, "unavailable");
            } else if (rest.equals("query")) {
                logs.add(params);
                send(ex, 200, "ok");
            } else if (rest.equals("httpdns.mbdl")) {
                String domain = params.get("ws_domain");
                if (domain == null) {
                    send(ex, 200, "ws:" + String.join(",", ips("httpdns")));
                } else {
                    String json = "{\"httpdns\":{\"" + domain + "\":" + jsonArray(ips("httpdns")) + "}}";
                    send(ex, 200, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
                }
            } else if ("edge.httpdns.com".equals(params.get("ws_domain"))) {
                send(ex, 200, "{\"data\":{\"edge.httpdns.com\":{\"ips\":" + jsonArray(ips("edge.httpdns.com")) + "}}}");
            } else if (params.containsKey("ws_domain")) {
                send(ex, 200, String.join("\n", ips(params.get("ws_domain"))));
            } else if (params.containsKey("domain")) {
                send(ex, 200, params.get("domain") + ":" + String.join(",", ips(params.get("domain"))));
            } else if (rest.endsWith(".mbdl") && mConfigs.containsKey(rest.substring(0, rest.length() - 5))) {
                send(ex, 200, mConfigs.get(rest.substring(0, rest.length() - 5)));
            } else if (mClaimedSizes.containsKey(rest)) {
                ex.sendResponseHeaders(200, mClaimedSizes.get(rest));
                ex.close();
            } else if (mFiles.containsKey(rest)) {
                sendFile(ex, mFiles.get(rest));
            } else {
                send(ex, 404, "not found");
            }
        } catch (IOException e) {
            ex.close();
        }
    }

    private void sendFile(HttpExchange ex, byte[] data) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int start = 0, end = data.length - 1, code = 200;
        // Only a single range of the form bytes=start- or bytes=start-end is read. HTTP also
        // allows a suffix range (bytes=-N) and several ranges in one header, and a suffix range
        // leaves bounds[0] empty here.
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            start = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) {
                end = Math.min(end, Integer.parseInt(bounds[1]));
            }
            if (start > end) {
                send(ex, 416, "");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        ex.sendResponseHeaders(code, end - start + 1);
        try (OutputStream out = ex.getResponseBody()) {
            for (int at = start; at <= end; at += CHUNK) {
                out.write(data, at, Math.min(CHUNK, end - at + 1));
                if (chunkDelayMs > 0) {
                    sleep(chunkDelayMs);
                }
            }
        }
    }

    private static void sleep(int pMs) {
        try {
            Thread.sleep(pMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private List<String> ips(String pName) {
        List<String> ips = mDns.get(pName);
        return ips == null ? new ArrayList<String>() : ips;
    }

    private static String jsonArray(List<String> pItems) {
        StringBuilder sb = new StringBuilder("[");
        for (String item : pItems) {
            sb.append(sb.length() > 1 ? "," : "").append('"').append(item).append('"');
        }
        return sb.append(']').toString();
    }

    private static Map<String, String> parse(String pQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (pQuery != null) {
            for (String pair : pQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }
}

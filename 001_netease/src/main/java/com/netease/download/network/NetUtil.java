package com.netease.download.network;

import android.content.Context;

import com.netease.download.log.LogRecordThread;
import com.netease.download.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NetUtil {

    private static final String TAG = "NetUtil";

    /**
     * When set (e.g. "http://127.0.0.1:8080"), every request goes there instead, with the URL's
     * host as the first path segment: https://cdn1.example/res/a.bin becomes
     * http://127.0.0.1:8080/cdn1.example/res/a.bin. Null in production.
     */
    public static String sLocalServer = null;

    /** The dealer's content result on 2xx, else null. */
    public static <T> T doSimpleHttpReq(String pUrl, Map pParams, String pMethod, Map<String, String> pHeaders,
                                        NetworkDealer<T> pDealer) throws IOException {
        HttpURLConnection conn = open(pUrl, pParams, pMethod, pHeaders);
        try {
            int code = conn.getResponseCode();
            // Case-insensitive, so a dealer finds Content-Length under any casing. The status
            // line's null key is dropped, because this comparator can't compare null.
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                if (entry.getKey() != null) {
                    headers.put(entry.getKey(), entry.getValue());
                }
            }
            // Called for every status, so the dealer also sees error codes whose content is
            // skipped.
            pDealer.processHeader(headers, code, pUrl);
            if (code / 100 != 2) {
                return null;
            }
            // try-with-resources closes the stream before the finally block disconnects.
            try (InputStream in = conn.getInputStream()) {
                return pDealer.processContent(in);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                // Dealer exceptions other than IOException are wrapped, so callers deal with only
                // one exception type.
                throw new IOException(e);
            }
        } finally {
            conn.disconnect();
        }
    }

    /** 0 when the answer was 2xx and the dealer took the content (true or a value), else 1. */
    public static Integer doHttpReq(String pUrl, Map pParams, String pMethod, Map<String, String> pHeaders,
                                    NetworkDealer pDealer) throws IOException {
        try {
            Object result = doSimpleHttpReq(pUrl, pParams, pMethod, pHeaders, pDealer);
            // A dealer returning Boolean.FALSE counts as a failure, just like a non-2xx answer.
            return result == null || Boolean.FALSE.equals(result) ? 1 : 0;
        } catch (IOException e) {
            LogUtil.w(TAG, pUrl + ": " + e);
            return 1;
        }
    }

    public static String getLocalIpAddress(Context pContext) {
        return LogRecordThread.getLocalIp(pContext);
    }

    private static HttpURLConnection open(String pUrl, Map pParams, String pMethod, Map<String, String> pHeaders)
            throws IOException {
        StringBuilder url = new StringBuilder(pUrl.contains("://") ? pUrl : "http://" + pUrl);
        if (pParams != null && !pParams.isEmpty()) {
            // Checks the original pUrl for an existing query, so the params join with & rather
            // than a second ?.
            url.append(pUrl.contains("?") ? "&" : "?");
            boolean first = true;
            for (Object o : pParams.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                // Only values go through URLEncoder, which turns a space into +; keys are appended
                // as they are.
                url.append(first ? "" : "&").append(entry.getKey()).append("=")
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                first = false;
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(local(url.toString())).openConnection();
        conn.setRequestMethod(pMethod);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        if (pHeaders != null) {
            String start = pHeaders.get("START");
            if (start != null) {
                String end = pHeaders.get("END");
                // START 0 without END gives bytes=0-, an open range that runs to the end.
                conn.setRequestProperty("Range", "bytes=" + start + "-" + (end == null ? "" : end));
            }
            for (Map.Entry<String, String> header : pHeaders.entrySet()) {
                // START and END never go out as real headers, and null values are skipped.
                if (!"START".equals(header.getKey()) && !"END".equals(header.getKey()) && header.getValue() != null) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }
        return conn;
    }

    private static String local(String pUrl) {
        if (sLocalServer == null) {
            return pUrl;
        }
        // open always ensures a "://", so indexOf never gives -1 here.
        String rest = pUrl.substring(pUrl.indexOf("://") + 3);
        int cut = rest.length();
        for (char stop : new char[]{'/', '?'}) {
            int i = rest.indexOf(stop);
            if (i >= 0 && i < cut) {
                cut = i;
            }
        }
        String path = rest.substring(cut);
        return sLocalServer + "/" + rest.substring(0, cut) + (path.startsWith("/") ? path : "/" + path);
    }
}

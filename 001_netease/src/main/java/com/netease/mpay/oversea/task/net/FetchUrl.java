/*
 * Builds the full URL from the encoded parameter lists, then opens an HttpURLConnection with the
 * given timeouts and headers. For POST it writes a form body; it reads the whole reply into a
 * Response whatever its status. Any IOException or RuntimeException is wrapped in a
 * FetchUrlException whose message is the full URL, and the connection is always disconnected.
 */
package com.netease.mpay.oversea.task.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP exchange. method 0 is GET (datas go into the query), 1 is POST (datas go in a form
 * body); queryDatas always go into the query.
 */
public class FetchUrl {

    public static class FetchUrlException extends Exception {
        public FetchUrlException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class Response {
        public int code;
        public String content;
        public byte[] data;
        /** The Date header in ms, 0 when absent. */
        public long date;
    }

    public static Response fetchUrl(int method, String url, HashMap<String, String> headers,
                                    ArrayList<NameValuePair> datas, ArrayList<NameValuePair> queryDatas,
                                    int connTimeout, int readTimeout) throws FetchUrlException {
        String qs = NetUtils.encodeQs(queryDatas);
        String body = NetUtils.encodeQs(datas);
        if (method == 0 && body.length() > 0) {
            // For GET, the datas go before the common parameters: datas a=1 and queryDatas
            // app_id=x give "a=1&app_id=x".
            qs = qs.length() > 0 ? body + "&" + qs : body;
        }
        // A URL that already has a query gets & instead of ?.
        String fullUrl = qs.length() > 0 ? url + (url.contains("?") ? "&" : "?") + qs : url;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(fullUrl).openConnection();
            // Both timeouts are in milliseconds.
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setUseCaches(false);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Any other method value leaves the connection on its default GET, with no body
            // written.
            if (method == 1) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            Response response = new Response();
            response.code = conn.getResponseCode();
            response.date = conn.getDate();
            // A status of 400 or above is read from the error stream, since getInputStream throws
            // for those. getErrorStream may return null, which leaves content empty.
            InputStream is = response.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buffer = new byte[4096];
                // Reads until read returns -1, holding the whole body in memory.
                for (int n; (n = is.read(buffer)) > 0; ) {
                    bos.write(buffer, 0, n);
                }
                is.close();
            }
            // The same bytes are kept raw in data and decoded as UTF-8 text in content.
            response.data = bos.toByteArray();
            response.content = bos.toString("UTF-8");
            return response;
        } catch (IOException | RuntimeException e) {
            throw new FetchUrlException(fullUrl, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

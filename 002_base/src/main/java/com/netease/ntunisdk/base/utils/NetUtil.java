/*
 * Blocking HTTP helper plus a threaded retry wrapper; both go through request, which returns a 2xx
 * body or null and never throws. doHttpReq loops on a new thread. It calls the callback after
 * every attempt and pauses retryDelayMs before the next one.
 */
package com.netease.ntunisdk.base.utils;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** UniSDK's HTTP requests: a blocking GET, and a request in the background that answers an HTTPCallback. */
public class NetUtil {
    private static final String TAG = "UniSDK NetUtil";
    private static final int TIMEOUT_MS = 10000;
    /** How often a request is sent in all while its callback asks for it again. */
    static final int TRIES = 3;
    /** The pause before a request is sent again. */
    static long retryDelayMs = 1000;

    /** The body of a 2xx answer, else null. */
    public static String doGet(String url) {
        return request(url, null);
    }

    /**
     * Sends the request on a background thread (POST of the form params, or GET when they are
     * null) and hands the answer, with the params, to the callback; sends it again, up to
     * {@link #TRIES} times, while the callback returns true.
     */
    public static void doHttpReq(final String url, final String params, final HTTPCallback callback) {
        new Thread("UniSDK http") {
            @Override
            public void run() {
                // With TRIES at 3: attempt 1, callback true, 1<3, sleep; attempt 2, true, 2<3,
                // sleep; attempt 3, true, but 3<3 fails. So the callback runs at most three times,
                // and its last answer is ignored.
                for (int i = 1; callback.processResult(request(url, params), params) && i < TRIES; i++) {
                    try {
                        Thread.sleep(retryDelayMs);
                    } catch (InterruptedException e) {
                        // An interrupt during the pause ends the retries without another attempt
                        // or callback.
                        return;
                    }
                }
            }
        }.start();
    }

    private static String request(String url, String params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (params != null) {
                // Enabling output makes HttpURLConnection send a POST.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(params.getBytes("UTF-8"));
                }
            }
            // Integer division keeps the hundreds: 204 gives 2 and passes, 304 gives 3 and returns
            // null.
            if (conn.getResponseCode() / 100 != 2) {
                UniSdkUtils.w(TAG, url + ": HTTP " + conn.getResponseCode());
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(FileUtil.readAll(in), "UTF-8");
            }
        } catch (Exception e) {
            // Bad URLs, timeouts after 10 seconds and I/O errors all end as null.
            UniSdkUtils.w(TAG, url + ": " + e);
            return null;
        } finally {
            // Runs on every path, including the early returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

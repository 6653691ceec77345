/*
 * Compares the local clock with a server's Date header and builds URL query strings.
 * isLocalDateCorrectAtRequest waits for FetchUrl to return, so it belongs off the UI thread. It
 * reads NetConsts, which must be filled in first. It answers false only when a date arrived and it
 * lies too far from the local time. encodeQs and encode keep no state.
 */
package com.netease.mpay.oversea.task.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class NetUtils {
    /** Largest gap between the local clock and the server's that still counts as correct. */
    private static final long MAX_CLOCK_SKEW_MS = 10 * 60 * 1000L;

    /**
     * Asks GET_NETWORK_TIME_URL for the server's Date header and compares it with the local clock.
     * When the server can't be reached or sends no date, the clock can't be judged and counts as
     * correct.
     */
    public static boolean isLocalDateCorrectAtRequest() {
        try {
            FetchUrl.Response response = FetchUrl.fetchUrl(0, NetConsts.GET_NETWORK_TIME_URL, null, null, null,
                    NetConsts.NETWORK_CONNECTION_TIMEOUT, NetConsts.NETWORK_SOCKET_TIMEOUT);
            // Example: a local clock 700000 ms ahead of the server's date gives 700000 >= 600000,
            // so false; 300000 ms behind gives true. The strict < makes a skew of exactly ten
            // minutes count as wrong.
            return response.date <= 0 || Math.abs(System.currentTimeMillis() - response.date) < MAX_CLOCK_SKEW_MS;
        } catch (FetchUrl.FetchUrlException e) {
            return true;
        }
    }

    /**
     * "a=1&b=x%20y"; a null value is sent empty. Null or no pairs give "".
     */
    public static String encodeQs(ArrayList<NameValuePair> pairs) {
        StringBuilder sb = new StringBuilder();
        if (pairs != null) {
            for (NameValuePair pair : pairs) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(encode(pair.getName())).append('=').append(encode(pair.getValue()));
            }
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            // URLEncoder writes a space as "+", which is turned into "%20". A "+" in the input was
            // already written as "%2B", so the replace never touches it: "1+1 x" becomes
            // "1%2B1%20x".
            return s == null ? "" : URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}

/*
 * Provides string helpers for download URLs: it pulls the host out of a URL and names a CDN by the
 * host's first label. It also swaps a host for an IP address, tests for an IPv4 host and makes
 * random digit strings. The CDN helpers all build on getDomainFromUrl.
 */
package com.netease.download.util;

import android.text.TextUtils;

import java.util.Random;
import java.util.regex.Pattern;

public class StrUtil {

    /**
     * Four dot-separated groups of one to three digits, anchored at both ends.
     */
    private static final Pattern IPV4 = Pattern.compile("^(\\d{1,3})(\\.\\d{1,3}){3}$");

    /** "https://a.b.c:80/x?y" gives "a.b.c"; a bare host is returned as it is. */
    public static String getDomainFromUrl(String pUrl) {
        if (TextUtils.isEmpty(pUrl)) {
            return "";
        }
        // Everything before "://" is dropped; with no scheme the whole string is scanned.
        String rest = pUrl.contains("://") ? pUrl.substring(pUrl.indexOf("://") + 3) : pUrl;
        int end = rest.length();
        // The host ends at the earliest '/', '?' or ':'. For "a.b:8080/x", ':' at 3 wins over '/'
        // at 8, giving "a.b".
        for (char stop : new char[]{'/', '?', ':'}) {
            int i = rest.indexOf(stop);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return rest.substring(0, end);
    }

    /** Puts pIp in place of the host, from after the scheme up to the first pStopChar. */
    public static String replaceDomainWithIpAddr(String pUrl, String pIp, String pStopChar) {
        int start = pUrl.contains("://") ? pUrl.indexOf("://") + 3 : 0;
        int end = pUrl.indexOf(pStopChar, start);
        return pUrl.substring(0, start) + pIp + (end < 0 ? "" : pUrl.substring(end));
    }

    /** The CDN's name: the first label of the URL's host ("cdn1" for https://cdn1.example/x). */
    public static String getCdnChannel(String pUrl) {
        String domain = getDomainFromUrl(pUrl);
        int dot = domain.indexOf('.');
        // A host with no dot is returned whole.
        return dot < 0 ? domain : domain.substring(0, dot);
    }

    /** True when the URL's host (or the string itself) is an IPv4 address. */
    public static boolean isIpAddrDomain(String pUrl) {
        return !TextUtils.isEmpty(pUrl) && IPV4.matcher(getDomainFromUrl(pUrl)).matches();
    }

    /** The host to name for a CDN index from the DNS cache; the domain itself when none. */
    public static String getCdnIndexUrl(String pIndex, String pDomain) {
        return TextUtils.isEmpty(pIndex) ? pDomain : pIndex;
    }

    /** Key prefix of a CDN in the per-part log maps. */
    public static String getCdnIndex(String pUrl) {
        return getCdnChannel(pUrl) + "_";
    }

    public static boolean isNumeric(String pStr) {
        // An empty or null string counts as not numeric.
        return !TextUtils.isEmpty(pStr) && TextUtils.isDigitsOnly(pStr);
    }

    /** pLength random digits. */
    public static String getFixLenthString(int pLength) {
        // Digits are 0–9, so the result may start with zero; a zero or negative length gives "".
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pLength; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}

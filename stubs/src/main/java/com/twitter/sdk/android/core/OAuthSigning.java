// Stand-in for Twitter Kit 3's OAuthSigning (com.twitter.sdk.android.core): signs an OAuth 1.0a
// (RFC 5849, HMAC-SHA1) request to verify_credentials with the app's keys and the user's token,
// for OAuth Echo: the server checks the user with these headers.
package com.twitter.sdk.android.core;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuthSigning {
    static final String VERIFY_CREDENTIALS_URL = "https://api.twitter.com/1.1/account/verify_credentials.json";

    private final TwitterAuthConfig authConfig;
    private final TwitterAuthToken authToken;

    public OAuthSigning(TwitterAuthConfig authConfig, TwitterAuthToken authToken) {
        // A null config or token is taken here, while the SDK's constructor throws
        // IllegalArgumentException for either. A null config then signs with an empty key and
        // secret. A null token fails with NullPointerException once the headers are asked for.
        this.authConfig = authConfig;
        this.authToken = authToken;
    }

    public Map<String, String> getOAuthEchoHeadersForVerifyCredentials() {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("X-Auth-Service-Provider", VERIFY_CREDENTIALS_URL);
        headers.put("X-Verify-Credentials-Authorization", authorizationHeader("GET", VERIFY_CREDENTIALS_URL));
        return headers;
    }

    private String authorizationHeader(String method, String url) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("oauth_consumer_key", nonNull(authConfig == null ? null : authConfig.consumerKey));
        params.put("oauth_nonce", Long.toHexString(new SecureRandom().nextLong()));
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        params.put("oauth_token", nonNull(authToken.token));
        params.put("oauth_version", "1.0");

        StringBuilder paramString = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            paramString.append(paramString.length() == 0 ? "" : "&")
                    .append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        }
        String base = method + "&" + encode(url) + "&" + encode(paramString.toString());
        String key = encode(nonNull(authConfig == null ? null : authConfig.consumerSecret)) + "&" + encode(nonNull(authToken.secret));
        params.put("oauth_signature", hmacSha1(key, base));

        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> param : params.entrySet()) {
            header.append(header.length() == 6 ? "" : ", ")
                    .append(encode(param.getKey())).append("=\"").append(encode(param.getValue())).append('"');
        }
        return header.toString();
    }

    private static String hmacSha1(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}

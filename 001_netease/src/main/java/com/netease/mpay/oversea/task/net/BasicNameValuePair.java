/*
 * Immutable name and value pair. BaseRequest builds them for request parameters, and FetchUrl
 * encodes lists of them into query or form text.
 */
package com.netease.mpay.oversea.task.net;

public class BasicNameValuePair implements NameValuePair {
    private final String name;
    private final String value;

    public BasicNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

/*
 * One name with its value; NetUtils.encodeQs joins a list of them into a query string,
 * percent-encoding both parts.
 */
package com.netease.mpay.oversea.task.net;

public interface NameValuePair {
    String getName();

    String getValue();
}

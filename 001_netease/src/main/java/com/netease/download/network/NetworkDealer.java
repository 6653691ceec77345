/*
 * NetUtil calls processHeader on every answer and processContent only on 2xx; processContent's
 * return value becomes the request's result.
 */
package com.netease.download.network;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/** Reads one HTTP answer for NetUtil: the headers first, then (on 2xx) the body. */
public interface NetworkDealer<T> {

    T processContent(InputStream pInputStream) throws Exception;

    void processHeader(Map<String, List<String>> pHeader, int pCode, String pUrl);
}

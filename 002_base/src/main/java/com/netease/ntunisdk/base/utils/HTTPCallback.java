/*
 * NetUtil.doHttpReq calls it on its own background thread, once per attempt.
 */
package com.netease.ntunisdk.base.utils;

/** Takes the answer of an HTTP request (null when none came); true asks NetUtil to send it again. */
public interface HTTPCallback {
    boolean processResult(String result, String transParam);
}

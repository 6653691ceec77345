/*
 * Holds a reply as text; BaseRequest's default parser fills it with the reply's JSON.
 */
package com.netease.mpay.oversea.task.modules.response;

public class StringResponse extends Response {
    public String value;

    public StringResponse(String value) {
        this.value = value;
    }
}

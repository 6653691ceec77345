/*
 * Parsed reply that carries role information as a map of text keys to text values.
 */
package com.netease.mpay.oversea.task.modules.response;

import java.util.HashMap;

public class RoleInfoResponse extends Response {
    public HashMap<String, String> roleInfo;

    public RoleInfoResponse(HashMap<String, String> roleInfo) {
        this.roleInfo = roleInfo;
    }
}

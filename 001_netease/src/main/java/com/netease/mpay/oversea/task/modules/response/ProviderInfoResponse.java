/*
 * Carries a login provider's result as public fields: user ID, account, login token, token,
 * confirm message and the related login types. The constructor sets them all once, and they stay
 * readable and replaceable directly afterwards.
 */
package com.netease.mpay.oversea.task.modules.response;

import com.netease.mpay.oversea.storage.module.LoginType;

import java.util.ArrayList;

public class ProviderInfoResponse extends Response {

    public String userId;
    public String account;
    public String loginToken;
    public String token;
    public String confirmMessage;
    public ArrayList<LoginType> loginTypes;

    public ProviderInfoResponse(String userId, String account, String loginToken, String token, String confirmMessage, ArrayList<LoginType> loginTypes) {
        this.userId = userId;
        this.account = account;
        this.loginToken = loginToken;
        this.token = token;
        this.loginTypes = loginTypes;
        this.confirmMessage = confirmMessage;
    }
}

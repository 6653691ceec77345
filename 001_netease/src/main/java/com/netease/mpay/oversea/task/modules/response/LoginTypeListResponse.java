/*
 * Pairs a name with a list of login types, both fixed at construction; getLoginTypes returns the
 * stored list itself rather than a copy.
 */
package com.netease.mpay.oversea.task.modules.response;

import com.netease.mpay.oversea.storage.module.LoginType;

import java.util.ArrayList;

public class LoginTypeListResponse extends Response {

    private String name;
    private ArrayList<LoginType> loginTypes;

    public LoginTypeListResponse(String name, ArrayList<LoginType> types) {
        this.loginTypes = types;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList<LoginType> getLoginTypes() {
        return loginTypes;
    }

}

package com.netease.mpay.oversea.task.modules.response;

import com.netease.mpay.oversea.storage.module.LoginType;

import java.util.ArrayList;

/**
 * Plain holder of provider details. The login type list is kept as given, not copied.
 */
public class ProviderInfoResponse extends Response {

    public String name;
    public String url;
    public String icon;
    public String description;
    public String code;
    public ArrayList<LoginType> loginTypes;

    public ProviderInfoResponse(String name, String url, String icon, String description, String code, ArrayList<LoginType> loginTypes) {
        this.name = name;
        this.url = url;
        this.icon = icon;
        this.description = description;
        this.loginTypes = loginTypes;
        this.code = code;
    }
}

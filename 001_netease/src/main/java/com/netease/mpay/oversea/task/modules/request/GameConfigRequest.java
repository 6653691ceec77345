/*
 * Fetches the game's login configuration and maps it onto a LoginConfigResponse. buildResponse
 * reads four sections of the game_config object: texts, per-provider login settings, the server
 * list and the jsbridge whitelist. Each section is optional, and a missing one leaves the
 * response's defaults in place. applyLoginTypeConfig fills one provider's entry at a time. The
 * request itself sends only the debug mode flag from AppConfig.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.modules.ApiConsts;
import com.netease.mpay.oversea.task.modules.response.LoginConfigResponse;
import com.netease.mpay.oversea.task.modules.response.LoginConfigResponse.IconState;
import com.netease.mpay.oversea.task.modules.response.LoginConfigResponse.IconUrls;
import com.netease.mpay.oversea.task.modules.response.LoginConfigResponse.LoginTypeConfig;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameConfigRequest extends BaseRequest {
    public GameConfigRequest() {
        super(0, "/api/games/config");
    }
    
    protected LoginConfigResponse buildResponse(Context context, JSONObject jsonObject)
            throws JSONException {
        JSONObject gameConfigObject = jsonObject.optJSONObject("game_config");
        // Each section is looked up only if game_config exists. A reply without game_config
        // therefore yields nulls here, and every later block that checks them is skipped.
        final JSONObject textsObject = gameConfigObject!=null ? gameConfigObject.optJSONObject("text") : null;
        final JSONObject loginTypesObject = gameConfigObject!=null ? gameConfigObject.optJSONObject("account_type") : null;
        final JSONObject serverListObject = gameConfigObject!=null ? gameConfigObject.optJSONObject("server_list") : null;
        final JSONArray whitelistArray = gameConfigObject!=null ? gameConfigObject.optJSONArray("jsbridge_whitelist") : null;

        LoginConfigResponse response = new LoginConfigResponse();

        response.debugMode = optBoolean(gameConfigObject, "debug_mode");
        // verify_status defaults to true when it is missing, while debug_mode uses the helper's
        // own default; ready always starts false.
        response.verifyStatus = optBoolean(gameConfigObject, "verify_status", true);
        response.ready = false;
        if(textsObject!=null){
            // The three text strings are stored in an IconUrls object in this order: bind
            // description, switch description, load confirm.
            response.texts = new IconUrls(optString(textsObject,
                    "bind_user_description"), optString(textsObject,
                    "switch_account_description"),
                    optString(textsObject, "load_user_confirm"));
        }
        if(loginTypesObject!=null){
            // Providers are applied one by one. An absent provider key is skipped inside
            // applyLoginTypeConfig, which leaves whatever entry the response already holds for
            // that type.
            applyLoginTypeConfig(response, loginTypesObject.optJSONObject("google"), LoginType.GOOGLE);
            applyLoginTypeConfig(response, loginTypesObject.optJSONObject("facebook"), LoginType.FACEBOOK);
            applyLoginTypeConfig(response, loginTypesObject.optJSONObject("twitter"), LoginType.TWITTER);
            applyLoginTypeConfig(response, loginTypesObject.optJSONObject("steam"), LoginType.STEAM);
            applyLoginTypeConfig(response, loginTypesObject.optJSONObject("dmm"), LoginType.DMM);

            final JSONObject unbindAccountObject = loginTypesObject.optJSONObject("unbind_account");
            if(unbindAccountObject!=null){
                // unbindEnabled is set only when unbind_account exists. Inside it, a missing enable
                // counts as false.
                response.unbindEnabled = unbindAccountObject.optBoolean("enable", false);
            }

            // The migrate_code section is stored under LoginType.INHERIT.
            applyLoginTypeConfig(response, loginTypesObject.optJSONObject("migrate_code"), LoginType.INHERIT);
        }
        if(serverListObject!=null){
            // optLong gives 0 when expire is absent, and optString gives an empty string when
            // version is absent.
            response.serverList.expire = serverListObject.optLong("expire");
            response.serverList.version = serverListObject.optString("version");

            final JSONArray domainsArray = serverListObject.optJSONArray("domains");

            if(domainsArray!=null){
                // Empty entries are skipped, so domains receives only non-empty strings, in array
                // order.
                for (int i = 0, count = domainsArray.length(); i < count; i++) {
                    final String domain = domainsArray.optString(i);
                    if(!TextUtils.isEmpty(domain)){
                        response.serverList.domains.add(domain);
                    }
                }
            }
        }
        // jsbridge_whitelist entries are collected into jsbridgeWhitelist, with empty ones skipped.
        if(whitelistArray!=null){
            for (int i = 0, count = whitelistArray.length(); i < count; i++) {
                final String entry = whitelistArray.optString(i);
                if(!TextUtils.isEmpty(entry)){
                    response.jsbridgeWhitelist.add(entry);
                }
            }
        }

        return response;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        // debug_mode is sent as the string that ApiConsts.AppMode.get produces from
        // AppConfig.debugMode.
        list.add(new BasicNameValuePair("debug_mode", ApiConsts.AppMode.get(AppConfig.debugMode)));

        return list;
    }

    @Override
    protected Object parseContent(Context context, JSONObject jsonObject) throws JSONException {
        return buildResponse(context, jsonObject);
    }

    /**
     * Does nothing when configObject is null. Otherwise it updates the response's existing entry
     * for the type, or a new LoginTypeConfig(true) if there is none, and then stores it back with
     * setLoginConfig.
     */
    private void applyLoginTypeConfig(LoginConfigResponse response,
                                                                   JSONObject configObject, LoginType type){
        if(configObject!=null){
            LoginTypeConfig config = response.getLoginConfig(type);
            if(config==null){
                config = new LoginTypeConfig(true);
            }
            // enable defaults to true when absent. url and api_type become null when absent, which
            // overwrites any earlier values on a reused entry.
            config.setEnabled(configObject.optBoolean("enable", true));
            config.setUrl(configObject.optString("url", null));
            config.setApiType(configObject.optString("api_type", null));

            final JSONObject iconsObject = configObject.optJSONObject("icon");
            if(iconsObject!=null){
                final String normal = iconsObject.optString("normal", null);
                final String pressed = iconsObject.optString("pressed", null);
                final String small = iconsObject.optString("small", null);
                // IconState takes pressed before normal, so its argument order differs from the
                // reading order above. Icons are replaced only when an icon object exists.
                config.setIcons(new IconState(pressed, normal, small));
            }

            final JSONArray permissionsArray = configObject.optJSONArray("permissions");
            if(permissionsArray!=null){
                // Non-empty permission strings are passed to addScope one at a time, in array
                // order.
                for (int j = 0, c = permissionsArray.length(); j < c; j++) {
                    final String scope = permissionsArray.optString(j);
                    if(!TextUtils.isEmpty(scope)){
                        config.addScope(scope);
                    }
                }
            }
            response.setLoginConfig(type, config);
        }
    }
}

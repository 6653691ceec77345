/*
 * Holds the login-screen configuration: one LoginTypeConfig per login type with its enabled flag,
 * scopes, URL, API type and icon URLs, plus popup, text and debug settings. The constructor seeds
 * seven default types through initDefaults, and setLoginConfig replaces entries. cacheIcons then
 * loads every icon on a background thread and sets initialized; only after that do loadLoginIcon
 * and loadSmallLoginIcon build drawables. Most lookups by type read the stored config directly, so
 * they need a config for that type; getUrl alone checks for null.
 */
package com.netease.mpay.oversea.task.modules.response;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.common.PlatformChecks;
import com.netease.mpay.oversea.storage.cache.icon.IconLoader;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.widget.SingleClickListener;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginConfigResponse extends Response {

    /**
     * Normalises a login button's icon URLs: pressed and normal fall back to each other, and two
     * flags record whether any button URL and a disabled URL were given. Example: pressed empty
     * and normal "n" give pressed = normal = "n" with isNormalUrlSet true; when both are empty,
     * isNormalUrlSet is false.
     */
    public static class IconState {
        private String pressedUrl;
        private String normalUrl;
        private String disabledUrl;
        private boolean hasNormalUrl = false;
        private boolean hasDisabledUrl = false;

        public IconState(String pressedUrl, String normalUrl, String disabledUrl) {
            if (TextUtils.isEmpty(disabledUrl)) {
                this.hasDisabledUrl = false;
            } else {
                this.hasDisabledUrl = true;
            }
            this.disabledUrl = disabledUrl;

            if (TextUtils.isEmpty(pressedUrl) && TextUtils.isEmpty(normalUrl)) {
                this.hasNormalUrl = false;
            } else {
                this.hasNormalUrl = true;
            }

            // When only one of the two URLs is set, it is used for both states
            if (TextUtils.isEmpty(pressedUrl) || TextUtils.isEmpty(normalUrl)) {
                String url = TextUtils.isEmpty(pressedUrl) ? normalUrl : pressedUrl;
                this.pressedUrl = url;
                this.normalUrl = url;
            } else {
                this.pressedUrl = pressedUrl;
                this.normalUrl = normalUrl;
            }
        }

        public boolean isDisabledUrlSet() {
            return hasDisabledUrl;
        }

        public boolean isNormalUrlSet() {
            return hasNormalUrl;
        }

        public String getPressedUrl() {
            return pressedUrl;
        }

        public String getNormalUrl() {
            return normalUrl;
        }

        public String getDisabledUrl() {
            return disabledUrl;
        }
    }

    /**
     * Api type, scopes, url and icons stay null until they are set.
     */
    public static class LoginTypeConfig {
        /**
         * Compared with "games" in isGamesCenterEnabled.
         */
        private String apiType;
        private boolean enabled;
        private ArrayList<String> scopes;
        private String url;
        private IconState icons;

        public LoginTypeConfig(boolean enabled) {
            this.enabled = enabled;
            this.scopes = null;
            this.url = null;
            this.icons = null;
            this.apiType = null;
        }

        public void setIcons(IconState icons) {
            this.icons = icons;
        }

        public void setApiType(String apiType) {
            this.apiType = apiType;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Empty scopes are dropped and the list is created on first use, so getScopes stays null
         * until a non-empty scope is added.
         */
        public void addScope(String scope) {
            if (!TextUtils.isEmpty(scope)) {
                if (scopes == null) {
                    scopes = new ArrayList<>();
                }
                scopes.add(scope);
            }
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public static class IconUrls {
        public String loadUserConfirm;
        public String switchAccountDescription;
        public String bindUserDescription;

        /**
         * The argument order (bind, switch, load) differs from the field declaration order.
         */
        public IconUrls(String bindUserDescription, String switchAccountDescription, String loadUserConfirm) {
            this.bindUserDescription = bindUserDescription;
            this.switchAccountDescription = switchAccountDescription;
            this.loadUserConfirm = loadUserConfirm;
        }
    }

    public static class Popup {
        public long expire = 0;
        public String version = null;
        public ArrayList<String> domains = new ArrayList<>();
    }

    public boolean ready = true;
    /**
     * Set to true by the cacheIcons thread once the icon loop has finished; both icon methods
     * return null while it is false.
     */
    public boolean initialized = false;
    public boolean verifyStatus = true;
    public Popup serverList = new Popup();
    public IconUrls texts = new IconUrls(null, null, null);

    private HashMap<LoginType, LoginTypeConfig> loginTypeConfigs = new HashMap<>();
    public ArrayList<String> jsbridgeWhitelist = new ArrayList<>();
    public boolean debugMode = false;
    public boolean unbindEnabled = false;

    public LoginConfigResponse() {
        ready = true;
        verifyStatus = true;
        initDefaults();
    }

    /**
     * Returns null until cacheIcons has finished, while the activity is finishing, when the game id
     * is empty, or when no usable normal or pressed URL exists.
     */
    public Drawable loadLoginIcon(Activity context, String gameId, LoginType type) {
        Drawable drawable = null;
        if (initialized && !context.isFinishing() && !TextUtils.isEmpty(gameId) && type != null) {

            // The type must have a config here, because its icons field is read directly; a config
            // without a pressed or normal URL leaves the drawable null.
            IconState iconState = loginTypeConfigs.get(type).icons;
            if (iconState == null || !iconState.isNormalUrlSet()) {
                iconState = null;
            }
            if (iconState != null) {
                // Both dimensions come from the same icon_80 resource, so the icon is square;
                // pressed and normal must both load or no drawable is made.
                int width = context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_80);
                int height = context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_80);
                Bitmap pressed = IconLoader.load(context,
                        gameId,
                        iconState.getPressedUrl(),
                        width, height);
                Bitmap normal = IconLoader.load(context,
                        gameId,
                        iconState.getNormalUrl(),
                        width, height);
                if (normal != null && pressed != null) {
                    drawable = SingleClickListener.createStateDrawable(context, pressed, normal);
                }
            }
        }
        return drawable;
    }

    public Drawable loadSmallLoginIcon(Context context, String gameId, LoginType type) {
        Drawable drawable = null;
        if (initialized && context != null && !TextUtils.isEmpty(gameId) && type != null) {
            IconState iconState = loginTypeConfigs.get(type).icons;
            // Uses the disabled URL at the icon_30 size; a config without a disabled URL gives
            // null.
            if (iconState == null || !iconState.isDisabledUrlSet()) {
                iconState = null;
            }
            if (iconState != null) {
                int width = context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_30);
                int height = context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_30);
                Bitmap ret = IconLoader.load(context,
                        gameId,
                        iconState.getDisabledUrl(),
                        width, height);
                drawable = SingleClickListener.createDrawable(context, ret);
            }
        }

        return drawable;
    }

    public LoginTypeConfig getLoginConfig(LoginType type) {
        return loginTypeConfigs.get(type);
    }

    /**
     * Google and guest start enabled and the other five start disabled. Calling this again
     * replaces each of the seven entries with a fresh config, dropping any icons, scopes, API type
     * or URL set for them.
     */
    public void initDefaults() {
        loginTypeConfigs.put(LoginType.GOOGLE, new LoginTypeConfig(true));
        loginTypeConfigs.put(LoginType.FACEBOOK, new LoginTypeConfig(false));
        loginTypeConfigs.put(LoginType.TWITTER, new LoginTypeConfig(false));
        loginTypeConfigs.put(LoginType.GUEST, new LoginTypeConfig(true));
        loginTypeConfigs.put(LoginType.STEAM, new LoginTypeConfig(false));
        loginTypeConfigs.put(LoginType.INHERIT, new LoginTypeConfig(false));
        loginTypeConfigs.put(LoginType.DMM, new LoginTypeConfig(false));
    }

    // Fetches every configured icon in the background, then marks the icons as usable
    public void cacheIcons(final Activity activity, final String gameId) {
        // The loads run on a new thread, and their return values are discarded; the icon methods
        // later load the same URLs again with a size.
        Thread iconCacheTask = new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock on the config map is held for the whole loop. initialized becomes true
                // only after every config has been visited, whatever each load returned.
                synchronized (loginTypeConfigs) {
                    for (LoginTypeConfig config : loginTypeConfigs.values()) {
                        if (config != null && config.icons != null) {
                            IconLoader.load(activity, gameId, config.icons.pressedUrl);
                            IconLoader.load(activity, gameId, config.icons.normalUrl);
                            IconLoader.load(activity, gameId, config.icons.disabledUrl);
                        }
                    }
                    initialized = true;
                }
            }
        });
        iconCacheTask.start();

    }

    /**
     * A null type or null config is ignored, so the existing config for that type stays; otherwise
     * the new config replaces the old one entirely, including its enabled flag.
     */
    public void setLoginConfig(@NonNull LoginType type, LoginTypeConfig config) {
        if (type != null && config != null) {
            loginTypeConfigs.remove(type);
            loginTypeConfigs.put(type, config);
        }
    }

    /**
     * True only when the Google api type is exactly "games" and the platform reports games as
     * available.
     */
    public boolean isGamesCenterEnabled() {
        LoginTypeConfig googleConfig = loginTypeConfigs.get(LoginType.GOOGLE);
        return TextUtils.isEmpty(googleConfig.apiType) ? false : googleConfig.apiType.equals("games") ? PlatformChecks.isGamesAvailable() : false;
    }

    public boolean isLoginEnabled(LoginType type) {
        // Returns the stored flag; as with most lookups here, the type must have a config.
        return loginTypeConfigs.get(type).enabled;
    }

    public String getInheritUrl() {
        return getUrl(LoginType.INHERIT);
    }

    /**
     * Unlike the other lookups, returns null both for a type without a config and for a config
     * without a URL.
     */
    public String getUrl(LoginType type) {
        LoginTypeConfig config = loginTypeConfigs.get(type);
        return config == null ? null : config.url;
    }

    public String getSteamUrl() {
        return getUrl(LoginType.STEAM);
    }

    public ArrayList<String> getScopes(LoginType type) {
        // Returns the config's own list rather than a copy, so changing it changes the config;
        // null when no scope was added.
        return loginTypeConfigs.get(type).scopes;
    }

    public String getDmmUrl() {
        return getUrl(LoginType.DMM);
    }

}

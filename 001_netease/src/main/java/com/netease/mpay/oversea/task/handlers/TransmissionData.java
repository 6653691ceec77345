/*
 * Holds the Serializable start data of each screen, plus a process-wide registry that swaps the
 * game's callback for an int id. A LoginData registers its callback when built and looks it up
 * again in getCallback, after the data has crossed an Intent. The subclasses add each screen's
 * fields and fix the scene that later picks the callback method in FinishActivityHandler.
 */
package com.netease.mpay.oversea.task.handlers;

import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * What a screen is started with, carried in its Intent under "data". The game's callback is not
 * Serializable: it stays in this process under an id, and the data carries the id.
 */
public class TransmissionData {
    /**
     * The map lives only in memory, so an id read back after the process was recreated finds null.
     */
    private static final HashMap<Integer, MpayLoginCallback> callbacks = new HashMap<Integer, MpayLoginCallback>();
    /**
     * Ids start at 1 because the counter is pre-incremented, so id 0 never has an entry.
     */
    private static int lastId = 0;

    /**
     * Both registry methods are synchronized on the class, so screens on different threads see one
     * consistent map.
     */
    private static synchronized int register(MpayLoginCallback callback) {
        if (callback == null) {
            return 0;
        }
        // Compared by identity: the same callback object gets its old id back. For example, A gets
        // 1, B gets 2, then A again gets 1; an equal but distinct object gets a new id.
        for (Map.Entry<Integer, MpayLoginCallback> entry : callbacks.entrySet()) {
            if (entry.getValue() == callback) {
                return entry.getKey();
            }
        }
        callbacks.put(++lastId, callback);
        return lastId;
    }

    private static synchronized MpayLoginCallback lookup(int id) {
        return callbacks.get(id);
    }

    public static class LoginData implements Serializable {
        public String gameId;
        public BaseRequest.Scene scene;
        /**
         * Only this int travels in the Intent; the callback object stays in the registry.
         */
        private final int callbackId;

        public LoginData(String gameId, BaseRequest.Scene scene, MpayLoginCallback callback) {
            this.gameId = gameId;
            this.scene = scene;
            this.callbackId = register(callback);
        }

        /** The game's callback, or null for a screen that answers its parent screen. */
        public MpayLoginCallback getCallback() {
            // A null callback was registered as 0, and looking up 0 gives null.
            return lookup(callbackId);
        }
    }

    /** Binds a channel to the account uid / token. */
    public static class BindData extends LoginData {
        public String bindUid;
        public String bindToken;

        public BindData(String gameId, String bindUid, String bindToken, MpayLoginCallback callback) {
            // BIND_USER makes a result go to onBindSuccess, or fail with CODE_BIND_CANCEL.
            super(gameId, BaseRequest.Scene.BIND_USER, callback);
            this.bindUid = bindUid;
            this.bindToken = bindToken;
        }
    }

    public static class WebData extends LoginData {
        public String url;
        public String title;

        public WebData(String gameId, BaseRequest.Scene scene, String url, String title, MpayLoginCallback callback) {
            super(gameId, scene, callback);
            this.url = url;
            this.title = title;
        }
    }

    public static class InheritLoginData extends WebData {
        public boolean switchAccount;

        public InheritLoginData(String gameId, String url, boolean switchAccount, MpayLoginCallback callback) {
            // The title is left null.
            super(gameId, BaseRequest.Scene.INHERIT_LOGIN, url, null, callback);
            this.switchAccount = switchAccount;
        }
    }

    public static class SelectBindData extends LoginData {
        public String userId;
        public String token;
        public ArrayList<LoginType> loginTypes;

        public SelectBindData(String gameId, MpayLoginCallback callback, String userId, String token, ArrayList<LoginType> loginTypes) {
            // Same bind scene as BindData, so results reach the game the same way.
            super(gameId, BaseRequest.Scene.BIND_USER, callback);
            this.userId = userId;
            this.token = token;
            this.loginTypes = loginTypes;
        }
    }

    public static class SelectSwitchData extends LoginData {
        public boolean isSwitchAccount;

        public SelectSwitchData(String gameId, boolean isSwitchAccount, MpayLoginCallback callback) {
            // SWITCH_ACCOUNT is sent as "switch_account" when the scene goes to the server.
            super(gameId, BaseRequest.Scene.SWITCH_ACCOUNT, callback);
            this.isSwitchAccount = isSwitchAccount;
        }
    }

    public static class UserCenterData extends LoginData {
        public String accountName;
        public String accessToken;
        public LoginType loginType;
        public ArrayList<LoginType> loginTypes;

        public UserCenterData(String gameId, String accountName, String accessToken, LoginType loginType, ArrayList<LoginType> loginTypes, MpayLoginCallback callback) {
            // Scene null: a cancel from this screen reaches the game as CODE_CANCEL.
            super(gameId, null, callback);
            this.accountName = accountName;
            this.accessToken = accessToken;
            this.loginType = loginType;
            this.loginTypes = loginTypes;
        }
    }
}

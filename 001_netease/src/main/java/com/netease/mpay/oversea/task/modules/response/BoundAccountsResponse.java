/*
 * Holds the accounts bound to a user, with one optional nickname per login type, as filled in by
 * UserInfoRequest. putAccount replaces any earlier account for the same type. The read methods
 * treat a null map or a missing entry as no account.
 */
package com.netease.mpay.oversea.task.modules.response;

import android.support.annotation.Nullable;

import com.netease.mpay.oversea.storage.module.LoginType;

import java.util.HashMap;

public class BoundAccountsResponse extends Response {

    public static class BoundAccount {
        public String nickname;

        public BoundAccount(String nickname) {
            this.nickname = nickname;
        }
    }

    public HashMap<LoginType, BoundAccount> accounts;

    public BoundAccountsResponse() {
        accounts = new HashMap<>();
    }

    public void putAccount(LoginType type, BoundAccount account) {
        if (accounts == null) {
            accounts = new HashMap<>();
        }
        accounts.put(type, account);
    }

    /**
     * An entry stored with a null account counts as absent.
     */
    public boolean hasAccount(LoginType type) {
        return accounts != null && accounts.get(type) != null;
    }

    @Nullable
    public String getNickname(LoginType type) {
        BoundAccount account = null;
        if (accounts != null) {
            account = accounts.get(type);
        }
        return account != null ? account.nickname : null;
    }

}

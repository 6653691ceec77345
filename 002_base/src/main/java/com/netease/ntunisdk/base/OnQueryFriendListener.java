/*
 * Three callbacks, each handing over a list of AccountInfo entries for one kind of friend query.
 */
package com.netease.ntunisdk.base;

import java.util.List;

/** The game's listener for friend lists. */
public interface OnQueryFriendListener {
    void queryFriendListFinished(List<AccountInfo> list);

    void queryFriendListInGameFinished(List<AccountInfo> list);

    void queryAvailablesInviteesFinished(List<AccountInfo> list);
}

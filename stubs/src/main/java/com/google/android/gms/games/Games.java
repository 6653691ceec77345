// Stand-in for Google Play Games' Games (com.google.android.gms.games): the games API, its parts
// (leaderboards, achievements, events, quests: each keeps its state per player, the signed-in
// account's id) and its sign-out, which signs the Google account out of this app
// (GoogleSignInAccount's state).
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Quests;

public final class Games {
    public static final Api<Void> API = new Api<Void>("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Achievements Achievements = new Achievements();
    public static final Events Events = new Events();
    public static final Quests Quests = new Quests();

    /**
     * Returns nothing in this stub, unlike the library's signOut, which returns a
     * PendingResult<Status>.
     */
    public static void signOut(GoogleApiClient client) {
        GoogleSignInAccount.signOut();
    }

    /** The signed-in player's id; the games API must be connected, as the SDK requires. */
    public static String player(GoogleApiClient client) {
        if (!client.hasConnectedApi(API)) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return String.valueOf(GoogleSignInAccount.signedIn().getId());
    }
}

/*
 * Adapts Google Sign-In and Google Play Games services to the SdkBase channel interface. init
 * builds one GoogleApiClient, and the client connects only when login or a game-service call needs
 * it. Login first tries silent sign-in, then falls back to the sign-in activity, whose result
 * returns through sdkOnActivityResult; both paths end in handleSignInResult, which copies the
 * account into SdkMgr properties and reports loginDone. Scores, achievements, events, quests and
 * their screens go through checkStatus, which runs them at once when the Games API is connected
 * and otherwise queues them until onConnected drains the queue. init must run first, because the
 * client stays null until then.
 */
package com.netease.ntunisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself with the client both as connection callbacks and as the quest update listener,
 * so connection events and quest completions all arrive on this instance.
 */
public class SdkGoogle extends SdkBase implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,QuestUpdateListener {
    private static final String TAG = "SdkGoogle";
    /**
     * Request codes for startActivityForResult; only RC_SIGN_IN is acted on in
     * sdkOnActivityResult, and results for the other codes fall through to the default branch.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_LEADERBOARD = 9002;
    private static final int RC_ACHIEVEMENT = 9003;
    private static final int RC_QUESTS = 9004;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set by login and cleared by doGameSilentLogin, so each login request is continued by at most
     * one connection callback.
     */
    private AtomicBoolean mHasLoginReq = new AtomicBoolean(false);
    /**
     * Tasks waiting for the Games API, added by checkStatus and run in insertion order by
     * doGameTask.
     */
    private List<GameTaskConnectCallback> mCallbackList = new LinkedList<GameTaskConnectCallback>();
    private static final String CHANNEL_ID = "google";
    private static final String SDK_VERSION = "1.5";

    public SdkGoogle(Context ctx) {
        super(ctx);
        UniSdkUtils.i(TAG, "SdkGoogle constructed");
    }

    /**
     * Resolves a string resource by name at runtime from the host app's package, so no compiled R
     * field is needed.
     */
    private String getString(String name) {
        int id = myCtx.getResources().getIdentifier(name,"string",myCtx.getPackageName());
        return myCtx.getString(id);
    }

    @Override
    public void onConnected(Bundle bundle) {
        UniSdkUtils.d(TAG, "onConnected");
        UniSdkUtils.d(TAG, "connectionHint=" + bundle);
        // Registration is repeated on every connection, so quest completions keep reaching
        // onQuestCompleted after a reconnect.
        Games.Quests.registerQuestUpdateListener(mGoogleApiClient, this);
        if( mHasLoginReq.get() ){
            // a pending login request continues with silent sign-in
            doGameSilentLogin(true);
        }
        // Queued game tasks run only after any pending login has been handed to silent sign-in.
        doGameTask();
    }

    @Override
    public void onConnectionSuspended(int i) {
        UniSdkUtils.w(TAG, "onConnectionSuspended, i=" + i);
        // Reconnects only when a client exists and is not already connected, using optional
        // sign-in mode as login does.
        if( mGoogleApiClient == null || mGoogleApiClient.isConnected() )
            return;
        UniSdkUtils.d(TAG, "onConnectionSuspended, connect");
        mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        UniSdkUtils.e(TAG, "onConnectionFailed: " + connectionResult);
        // A failed connection is reported only to a waiting login; queued game tasks stay in
        // mCallbackList until a later connection succeeds.
        if( mHasLoginReq.get() ){
            doGameSilentLogin(false);
        }
    }

    /**
     * The hosting activity must forward its results here for the sign-in intent flow to finish.
     */
    public void sdkOnActivityResult(int req, int resp, Intent data) {
        UniSdkUtils.i(TAG, "sdkOnActivityResult");
        UniSdkUtils.d(TAG, "requestCode=" + req);
        UniSdkUtils.d(TAG, "resultCode=" + resp);
        switch (req){
            case RC_SIGN_IN:
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // No data (the user backed out) gives no result: a failed login.
                if (result == null) {
                    resetCommonProp();
                    loginDone(10);
                } else {
                    handleSignInResult(result);
                }
                break;
            default:
                break;
        }
    }

    public void init(@NonNull OnFinishInitListener listener){
        UniSdkUtils.i(TAG, "init");
        setFeature("FEATURE_HAS_LOGOUT", true);
        setFeature("FEATURE_HAS_GOOGLEGAMESERVICE", true);
        setFeature("FEATURE_HAS_RANK", true);
        setFeature("FEATURE_HAS_ACHIEVEMENT", true);

        String clientID = getString("google_web_app_client_id");
        UniSdkUtils.d(TAG, "google_web_app_client_id="+clientID);

        // True only when SdkMgr's current channel equals "google"; for example, channel "google"
        // enables the sign-in API below, while any other channel leaves the client with the Games
        // API alone.
        boolean isMainChannel = SdkMgr.getInst().getChannel().equals(getChannel());
        GoogleSignInOptions.Builder optionBuilder = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestProfile()
                .requestEmail()
                .requestScopes(
                        Games.SCOPE_GAMES,
                        new Scope("profile"));


        // An empty client id or the placeholder "0" counts as not configured, and only the main
        // channel asks for an id token and server auth code; without them the SESSION value stored
        // later has no server auth code to carry.
        if (! TextUtils.isEmpty(clientID) && !"0".equals(clientID) && isMainChannel) {
            // id token and server auth code are only requested when a web client id is configured
            optionBuilder
                    .requestIdToken(clientID)
                    .requestServerAuthCode(clientID);
        }
        GoogleSignInOptions options = optionBuilder.build();

        GoogleApiClient.Builder builder =  new GoogleApiClient.Builder(myCtx);
        builder.addConnectionCallbacks(this)
               .addOnConnectionFailedListener(this)
               .addApi(Games.API)
               ;
        // The Auth sign-in API is added only for the main channel.
        if( isMainChannel )
               builder.addApi(Auth.GOOGLE_SIGN_IN_API, options)
        ;
        mGoogleApiClient = builder.build();

        //ready for use
        listener.finishInit(0);
    }

    public void login(){
        UniSdkUtils.i(TAG, "login");
        if( mGoogleApiClient != null ) {
            // The flag is set before connecting so that onConnected or onConnectionFailed knows to
            // continue the login.
            mHasLoginReq.set(true);

            // when not connected yet, login continues in onConnected / onConnectionFailed
            if (mGoogleApiClient.isConnected()) {
                doGameSilentLogin(true);
            }else if( !mGoogleApiClient.isConnecting()){
                mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            }
        }else{
            // Code 6 is reported when init has not yet built the client.
            loginDone(6);
        }
    }

    private void doGameSilentLogin(final boolean connectSuc) {
        UniSdkUtils.d(TAG, "doGameSilentLogin: " + connectSuc);
        // Clearing the flag first keeps a later onConnected from starting a second login for the
        // same request.
        mHasLoginReq.set(false);
        if( !connectSuc ){
            resetCommonProp();
            loginDone(10);
            return;
        }
        // Silent sign-in reuses previously granted credentials without UI; its result arrives
        // asynchronously in the callback below.
        OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        // falls back to the sign-in intent when silent sign-in does not succeed
        pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
            @Override
            public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                UniSdkUtils.d(TAG, "onResult: " + googleSignInResult);
                UniSdkUtils.d(TAG, "isSuccess:" + googleSignInResult.isSuccess());
                UniSdkUtils.d(TAG, "Status:" + googleSignInResult.getStatus());
                UniSdkUtils.d(TAG, "SignInAccount:" + googleSignInResult.getSignInAccount());
                GoogleSignInAccount acc = googleSignInResult.getSignInAccount();
                if (googleSignInResult.isSuccess() && acc != null) {
                    handleSignInResult(googleSignInResult);
                } else{
                    doIntentLogin();
                }
            }
        });
    }

    private void doIntentLogin() {
        // myCtx must be an Activity for this cast; the result comes back through
        // sdkOnActivityResult with RC_SIGN_IN.
        Intent intent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        ((Activity)myCtx).startActivityForResult(intent, RC_SIGN_IN);
    }

    private void handleSignInResult(GoogleSignInResult googleSignInResult) {
        UniSdkUtils.d(TAG, "onResult: " + googleSignInResult);
        UniSdkUtils.d(TAG, "isSuccess:" + googleSignInResult.isSuccess());
        UniSdkUtils.d(TAG, "Status:" + googleSignInResult.getStatus());
        UniSdkUtils.d(TAG, "SignInAccount:" + googleSignInResult.getSignInAccount());
        GoogleSignInAccount acc = googleSignInResult.getSignInAccount();
        if (googleSignInResult.isSuccess() && acc != null) {
            // UIN and USER_ID both hold the Google account id, and SESSION holds the server auth
            // code, which depends on requestServerAuthCode having been set in init.
            SdkMgr.getInst().setPropStr("UIN",acc.getId());
            SdkMgr.getInst().setPropStr("SESSION",acc.getServerAuthCode());
            SdkMgr.getInst().setPropStr("USER_ID",acc.getId());
            SdkMgr.getInst().setPropStr("USR_NAME",acc.getDisplayName());
            SdkMgr.getInst().setPropStr("UEMAIL",acc.getEmail());
            // The login state is set before loginDone(0) so callers reacting to the result already
            // see the logged-in values.
            setLoginStat(1);
            loginDone(0);
        } else {
            resetCommonProp();
            loginDone(10);
        }
    }

    /**
     * Returns "not_login" instead of a session when there is no login; getLoginUid returns an
     * empty string in the same case.
     */
    public String getLoginSession(){
        return hasLogin()?
                getPropStr("SESSION") :
                "not_login";
    }

    public String getLoginUid(){
        return hasLogin()?
                getPropStr("UIN") :
                "";
    }

    public void checkOrder(OrderInfo order){
        UniSdkUtils.i(TAG, "checkOrder");
        // Order checking is delegated to the first SdkBase in sdkInstMap; with no entries the
        // order gets status 3 and an error reason and is reported immediately.
        if( sdkInstMap == null || sdkInstMap.size() < 1 ) {
            UniSdkUtils.e(TAG, "sdkInstMap\u4e3a\u7a7a\u6216size()\u5c0f\u4e8e1");
            order.setOrderStatus(3);
            order.setOrderErrReason("sdkInstMap\u4e3a\u7a7a\u6216size()\u5c0f\u4e8e1");
            checkOrderDone(order);
            return;
        }
        Set<String> set = sdkInstMap.keySet();
        // Takes whichever key the map's key set iterator yields first.
        String firstKey = set.iterator().next();
        SdkBase instObj = (SdkBase) sdkInstMap.get(firstKey);
        instObj.checkOrder(order);
    }

    public void logout(){
        UniSdkUtils.i(TAG, "logout");
        if (mGoogleApiClient != null) {
            // Signs out of both Play Games and Google sign-in, then clears properties and reports
            // code 0; with no client nothing is reported.
            Games.signOut(mGoogleApiClient);
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            resetCommonProp();
            logoutDone(0);
        }
    }

    /**
     * Share, manager, user-info upload and exit add no behaviour for this channel beyond the base
     * class.
     */
    public void share(ShareInfo shareInfo){}

    public void openManager(){}

    public String getChannel(){
        return CHANNEL_ID;
    }

    public void upLoadUserInfo(){}

    public String getSDKVersion(){
        return SDK_VERSION;
    }

    public String getUniSDKVersion(){ return getSDKVersion(); }

    public void exit(){
        super.exit();
    }

    public void updateRank(final String id, final double score) {
        UniSdkUtils.i(TAG, "updateRank");
        UniSdkUtils.d(TAG, "id=" + id);
        UniSdkUtils.d(TAG, "score=" + score);
        checkStatus(new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                // The score is truncated to a long, so 12.9 is submitted as 12.
                Games.Leaderboards.submitScore(mGoogleApiClient, id, (long) score);
                // Success is reported right after the submit call, without waiting for the
                // server's response.
                updateRankFinished(true);
            }
        });
    }

    public void displayLeaderboard(final String leaderboardId) {
        UniSdkUtils.i(TAG, "displayLeaderboard, leaderboardId:" + leaderboardId);
        checkStatus(new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                ((Activity)myCtx).startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboardId),
                        RC_LEADERBOARD);
            }
        });
    }

    public void updateAchievement(final String achievenmentId, final int step) {
        UniSdkUtils.i(TAG, "updateAchievement");
        UniSdkUtils.d(TAG, "achievenmentId=" + achievenmentId);
        UniSdkUtils.d(TAG, "step=" + step);
        checkStatus(new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                // A positive step increments the achievement by that amount, so step 3 adds 3; a
                // step of 0 or below unlocks it outright.
                if(step > 0){
                    Games.Achievements.increment(mGoogleApiClient, achievenmentId, step);
                }else {
                    Games.Achievements.unlock(mGoogleApiClient,achievenmentId);
                }
                updateAchievementFinished(true);
            }
        });
    }

    public void displayAchievement() {
        UniSdkUtils.i(TAG, "displayAchievement");
        checkStatus(new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                ((Activity)myCtx).startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_ACHIEVEMENT);
            }
        });
    }

    public void updateEvent(final String eventId, final int incrementAmount) {
        UniSdkUtils.i(TAG, "updateEvent");
        UniSdkUtils.d(TAG, "eventId=" + eventId);
        UniSdkUtils.d(TAG, "incrementAmount=" + incrementAmount);
        checkStatus(new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                // Negative amounts are silently dropped, and no completion callback is sent either
                // way.
                if(incrementAmount >= 0){
                    Games.Events.increment(mGoogleApiClient, eventId, incrementAmount);
                }
            }
        });
    }

    public void displayQuests(final int[] questSelectors){
        UniSdkUtils.i(TAG, "displayQuests");
        UniSdkUtils.i(TAG, "questSelectors=" + Arrays.toString(questSelectors));
        checkStatus(new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                int[] selectors = questSelectors;
                // A null selector array shows every quest.
                if( selectors == null ) {
                    selectors = Quests.SELECT_ALL_QUESTS;
                }
                Intent i = Games.Quests.getQuestsIntent(mGoogleApiClient, selectors);
                ((Activity)myCtx).startActivityForResult(i, RC_QUESTS);
            }
        });
    }

    @SuppressLint("NewApi")
    public void onQuestCompleted(Quest quest){
        UniSdkUtils.i(TAG, "onQuestCompleted");
        // Claiming is done only while the Games API is connected; the current milestone is claimed
        // and its reward bytes are decoded as UTF-8.
        if (mGoogleApiClient != null && mGoogleApiClient.hasConnectedApi(Games.API)) {
            Games.Quests.claim(mGoogleApiClient, quest.getQuestId(),
                    quest.getCurrentMilestone().getMilestoneId());
            String reward = new String(quest.getCurrentMilestone().getCompletionRewardData(), Charset.forName("UTF-8"));
            UniSdkUtils.i(TAG, "reward=" + reward);

            // Passes the reward text to the String overload of onQuestCompleted.
            onQuestCompleted(reward);
        }
    }

    /**
     * A unit of work that needs the Games API to be connected when it runs.
     */
    interface GameTaskConnectCallback{
        void onDone();
    }

    // runs the task now if games API is connected, otherwise queues it until onConnected
    private void checkStatus(GameTaskConnectCallback callback){
        UniSdkUtils.d(TAG, "checkStatus");
        // With the API connected the task runs synchronously on the calling thread.
        if (mGoogleApiClient != null && mGoogleApiClient.hasConnectedApi(Games.API)) {
            callback.onDone();
        }else {
            mCallbackList.add(callback);
            // A connection is started only when none is active or in progress, so repeated calls
            // queue tasks without stacking connect requests.
            if( mGoogleApiClient != null &&  !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                UniSdkUtils.d(TAG, "to connect in checkStatus");
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Runs and removes each queued task in insertion order, leaving the list empty; it is called
     * from onConnected.
     */
    private void doGameTask(){
        Iterator<GameTaskConnectCallback> iter = mCallbackList.iterator();
        while( iter.hasNext() ){
            GameTaskConnectCallback callback = iter.next();
            callback.onDone();
            iter.remove();
        }
    }
}

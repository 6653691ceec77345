/*
 * Connects SdkBase to the Facebook Android SDK: it logs the player in, shares to Facebook or
 * Messenger, opens like, game-request and invite flows, and reads or posts friends, scores and
 * achievements through Graph API requests. Many operations pass through checkSession, which reuses
 * the cached LoginResult or starts a read- or publish-permission login, then runs a
 * SessionCallback that issues the real request. Login, dialog and Messenger results return as
 * activity results, so the host must forward them to sdkOnActivityResult. init must run first,
 * since it creates callbackManager. Outcomes go out through base-class done and finished methods
 * and through string properties.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.QueryRankInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host drives this class through the SdkBase methods it overrides, and gets results back
 * through the base-class callbacks these methods call, such as loginDone, shareFinished and the
 * various query finished methods.
 */
public class SdkFacebook extends SdkBase {

    /**
     * Key that checkOrder looks up in sdkInstMap. When that key is present, the SDK stored under
     * it handles the order, and the order's channel is overwritten with this value.
     */
    private static final String CHANNEL_AMAZON = "amazon";

    /**
     * Returned by getSDKVersion, and used with a suffix by getUniSDKVersion.
     */
    private static final String SDK_VERSION = "4.18.0";

    private static final String TAG = "UniSDK SdkFacebook";

    /**
     * Created in init. Every login, share, invite and game-request callback in this class
     * registers on it. It only delivers those results when sdkOnActivityResult passes each
     * activity result through to it.
     */
    private CallbackManager callbackManager;

    private AccessTokenTracker accessTokenTracker;

    private ProfileTracker profileTracker;

    /**
     * Result of the last successful login started by checkSession. It is reused as long as the
     * requested permission mode matches mbRead and no extra permissions are asked for.
     */
    private LoginResult mLoginResult;

    /**
     * String.hashCode is fixed by the language for a given string, so this request code is the
     * same on every run. Math.abs turns a negative hash into a positive one.
     * share2FbMessengerCallback matches results against this code.
     */
    private static final int REQUEST_CODE_SHARE_TO_MESSENGER = Math.abs(TAG.hashCode());

    /**
     * One more than the Messenger code, so a single activity result can match at most one of
     * share2FbLikeCallback and share2FbMessengerCallback.
     */
    private static final int REQUEST_CODE_LIKE = REQUEST_CODE_SHARE_TO_MESSENGER + 1;

    /**
     * Permission mode of the most recent login checkSession started: true for read permissions,
     * false for publish permissions. It starts as true, so the first read-mode check is decided by
     * whether mLoginResult is null.
     */
    private boolean mbRead = true;

    /**
     * Continuation that checkSession runs with a LoginResult, either the cached one or the one
     * from a successful login. When a login fails or is cancelled it is never called, and the flow
     * ends in loginDone instead.
     */
    private interface SessionCallback {
        public void call(LoginResult session);
    }

    public SdkFacebook(Context ctx) {
        super(ctx);

        UniSdkUtils.i(TAG, "SdkFacebook constructed");
    }

    /**
     * Treats null, or a single empty or null element, as "no extra permissions". For example, ("")
     * gives true and ("email") gives false. A zero-length array is neither null nor of length 1,
     * so it gives false, and that forces a new login.
     */
    private boolean isExtraEmpty(String... extraPermission) {
        return null == extraPermission || (1 == extraPermission.length && TextUtils.isEmpty(extraPermission[0]));
    }

    /**
     * Passes a single empty string, which isExtraEmpty counts as no extras, so the cached session
     * stays usable.
     */
    private void checkSession(SessionCallback cb, boolean bRead) {
        checkSession(cb, bRead, "");
    }

    /**
     * Keeps one login in effect at a time. The Facebook login callback is registered on
     * callbackManager before the login starts, so the result routed back through
     * sdkOnActivityResult reaches it. Success updates mLoginResult and the user-id properties
     * before it hands control to cb.
     */
    private void checkSession(final SessionCallback cb, boolean bRead, String... extraPermission) {
        // 如果当前没有缓存的登录结果，或已获取的权限与想要获取的权限不一致，重新登录获取
        UniSdkUtils.i(TAG, "checkSession, mLoginResult=" + mLoginResult);
        // Example: login() runs in read mode, and then a share calls checkSession(cb, false).
        // mbRead is true and bRead is false, so a new publish login starts. A later friend query
        // calls with true, which no longer matches mbRead, so a read login starts again.
        if (mbRead != bRead || !isExtraEmpty(extraPermission) || null == mLoginResult) {
            // 如果之前保存的session权限跟需要的权限不一致，需要重新登录
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                @Override
                public void onSuccess(LoginResult result) {
                    UniSdkUtils.d(TAG, "checkSession onSuccess, result=" + result);
                    // Cached so that later calls in the same permission mode skip the login
                    // screen.
                    mLoginResult = result;

                    AccessToken token = result.getAccessToken();
                    String fbid = token.getUserId();
                    UniSdkUtils.d(TAG, "fbid=" + fbid);
                    // The Facebook user id is stored under both keys, on this instance and on the
                    // SdkMgr singleton, so code that reads either place sees it.
                    setPropStr("FB_UID", fbid);
                    setPropStr("CHANNEL_UID", fbid);
                    SdkMgr.getInst().setPropStr("FB_UID", fbid);
                    SdkMgr.getInst().setPropStr("CHANNEL_UID", fbid);
                    // Runs only after the properties above are set, so the continuation can
                    // already read FB_UID and CHANNEL_UID.
                    cb.call(result);
                }

                @Override
                public void onError(FacebookException error) {
                    UniSdkUtils.d(TAG, "on login callback, login failed, errorMsg=" + error.getMessage());
                    // Any login error, whichever operation asked for it, clears the Facebook
                    // session and the common properties and reports loginDone(10).
                    LoginManager.getInstance().logOut();
                    resetCommonProp();
                    loginDone(10);
                }

                @Override
                public void onCancel() {
                    UniSdkUtils.d(TAG, "on login callback, login cancelled");
                    LoginManager.getInstance().logOut();
                    resetCommonProp();
                    // A cancelled login does the same cleanup, but reports loginDone(1).
                    loginDone(1);
                }
            });

            // The base permission set depends on the mode: five read permissions, or
            // publish_actions alone.
            List<String> permissionList = new LinkedList<String>();
            if (bRead) {
                permissionList.addAll(Arrays.asList("public_profile", "user_friends", "user_birthday", "user_hometown",
                                "user_likes"));
            } else {
                permissionList.addAll(Collections.singletonList("publish_actions"));
            }
            // Empty entries are skipped, so the "" sent by the two-argument overload adds nothing.
            for (String item : extraPermission) {
                if (!TextUtils.isEmpty(item)) {
                    permissionList.add(item);
                }
            }
            // LoginManager needs an Activity to show the login UI, so myCtx must be an Activity
            // here.
            if (bRead) {
                LoginManager.getInstance().logInWithReadPermissions((Activity) myCtx, permissionList);
            } else {
                LoginManager.getInstance()
                                .logInWithPublishPermissions((Activity) myCtx, permissionList);
            }
            // The mode is recorded as soon as the login starts, before its result is known.
            mbRead = bRead;
        } else {
            // Runs synchronously with the cached result when no new login is needed.
            cb.call(mLoginResult);
        }

    }

    /**
     * 渠道sdk初始化接口
     * 
     * @param initListner
     *            初始化渠道SDK完成后调用 {@link OnFinishInitListener#finishInit(int)}
     */
    public void init(OnFinishInitListener initListner) { // 用于初始化渠道sdk
        UniSdkUtils.i(TAG, "init");

        // These flags tell the base layer that share, friend, rank and logout features are
        // available on this channel.
        setPropInt("FEATURE_HAS_SHARE", 1);
        setPropInt("FEATURE_HAS_FRIEND", 1);
        setPropInt("FEATURE_HAS_RANK", 1);
        setPropInt("FEATURE_HAS_LOGOUT", 1);

        {
            // The SDK is initialised with the application context, so it does not keep a reference
            // to the Activity.
            FacebookSdk.sdkInitialize(myCtx.getApplicationContext());
        }
        // Must exist before any checkSession, dialog registration or sdkOnActivityResult call,
        // because all of them use it.
        callbackManager = CallbackManager.Factory.create();

        // Both trackers have empty callbacks. exit stops them.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
            }
        };

        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
            }
        };

        // A null listener is allowed. Completion is reported synchronously with 0.
        if (initListner != null) {
            initListner.finishInit(0);
        }
    }

    /**
     * 渠道登录
     */
    @Override
    public void login() { // 带有UI的登录界面
        UniSdkUtils.i(TAG, "login");
        // The read-mode session comes first. A /me Graph request then fills in profile properties,
        // and the login is reported only when that request completes.
        checkSession(new SessionCallback() {
            @Override
            public void call(final LoginResult result) {
                // The callback receives the parsed object, but the code reads from
                // response.getJSONObject() instead.
                GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        UniSdkUtils.d(TAG, "on login callback, login successfully");
                                        // Profile properties are set only when the response
                                        // carries a JSON body. The UIN, SESSION and login-state
                                        // updates below run in every case.
                                        if (response != null) {
                                            JSONObject jsonObj = response.getJSONObject();
                                            if (jsonObj != null) {
                                                UniSdkUtils.i(TAG,
                                                                "UEMAIL=" + jsonObj.optString("email") + ", UGENDER="
                                                                                + jsonObj.optString("gender")
                                                                                + ", USR_NAME="
                                                                                + jsonObj.optString("name"));
                                                SdkMgr.getInst().setPropStr("UEMAIL",
                                                                jsonObj.optString("email"));
                                                SdkMgr.getInst().setPropStr("UGENDER",
                                                                jsonObj.optString("gender"));
                                                SdkMgr.getInst().setPropStr("USR_NAME",
                                                                jsonObj.optString("name"));

                                                // Age is stored only for a non-empty birthday.
                                                // getAge returns 0 when the string cannot be parsed.
                                                if (!TextUtils.isEmpty(jsonObj.optString("birthday"))) {
                                                    int age = getAge(jsonObj.optString("birthday"));
                                                    SdkMgr.getInst().setPropStr("UAGE", "" + age);
                                                    UniSdkUtils.i(TAG, "UAGE=" + age);
                                                }
                                                // hometown is a nested object, and only its name
                                                // field is kept.
                                                if (null != jsonObj.optJSONObject("hometown")) {
                                                    JSONObject htJson = jsonObj.optJSONObject("hometown");
                                                    SdkMgr.getInst().setPropStr("UHOMETOWN",
                                                                    htJson.optString("name"));
                                                    UniSdkUtils.i(TAG,
                                                                    "UHOMETOWN=" + htJson.optString("name"));
                                                }
                                            }
                                        }
                                        // The identity the game uses comes from the access token,
                                        // not from the Graph response, so loginDone(0) is reached
                                        // even when the profile request returns nothing.
                                        AccessToken token = result.getAccessToken();
                                        setPropStr("UIN", token.getUserId());
                                        setPropStr("SESSION", token.getToken());
                                        setLoginStat(1);
                                        loginDone(0);
                                    }
                                });

                Bundle parameters = new Bundle();
                // Restricts the /me response to these fields. birthday and hometown are read above
                // only if they come back.
                parameters.putString("fields", "id,name,email,gender,birthday,hometown,likes");
                request.setParameters(parameters);
                request.executeAsync();
            }
        }, true);
    }

    @Override
    public String getLoginSession() { // 获取登录session，该session用于验证用户信息，游戏需提交UniSDK sever

        // Gives the access token stored by login, or the literal "not_login" when no one is logged
        // in.
        return hasLogin() ? getPropStr("SESSION") : "not_login";
    }

    @Override
    public String getLoginUid() { // 获取用户id
        // Gives an empty string, not null, when no one is logged in.
        return !hasLogin() ? "" : getPropStr("UIN");
    }

    @Override
    public void checkOrder(OrderInfo order) {
        UniSdkUtils.i(TAG, "checkOrder");

        // A null or empty map leaves no SDK to verify the order. The order is marked with status 3
        // and a reason, and returned at once through checkOrderDone.
        if (null == sdkInstMap || sdkInstMap.size() < 1) {
            UniSdkUtils.e(TAG, "sdkInstMap为空或size()小于1");
            order.setOrderStatus(3);
            order.setOrderErrReason("sdkInstMap为空或size()小于1");
            checkOrderDone(order);
            return;
        }

        // 检查order订单
        SdkBase inst;
        // The order channel is changed before delegating, so the SDK that handles the order sees
        // its own channel on it.
        if (sdkInstMap.containsKey(CHANNEL_AMAZON)) { // 如果含有真正的amazon sdk，则由amazon sdk处理完成
            order.setOrderChannel(CHANNEL_AMAZON); // 注意，必须设置订单渠道，替换默认的渠道
            inst = sdkInstMap.get(CHANNEL_AMAZON);
        } else { // 否则由任意一个sdk帮忙处理即可
            // Otherwise the order goes to whichever key the map's iterator gives first. The map is
            // known to be non-empty, so next() has an element.
            Iterator<String> iterator = sdkInstMap.keySet().iterator();
            String inststype = iterator.next(); // 取出第一个sdk即可
            inst = sdkInstMap.get(inststype);
        }
        // Delegates entirely. The other SDK calls checkOrderDone itself.
        inst.checkOrder(order);
    }

    @Override
    public String getChannel() {// 返回sdk标识
        return "facebook_sdk";
    }

    @Override
    public void exit() {
        UniSdkUtils.i(TAG, "exit");

        {
            if (null != accessTokenTracker) {
                accessTokenTracker.stopTracking();
            }
            if (null != profileTracker) {
                profileTracker.stopTracking();
            }
        }

        super.exit();
    }

    @Override
    public void sdkOnResume() {
    }

    @Override
    public void sdkOnPause() {
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.i(TAG, "sdkOnActivityResult");
        UniSdkUtils.d(TAG, "requestCode=" + requestCode);
        UniSdkUtils.d(TAG, "resultCode=" + resultCode);

        // callbackManager handles results for login and for the share, message, invite and
        // game-request dialogs. The two checks after it compare their own request codes, and a
        // result that matches neither code does nothing there.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        share2FbLikeCallback(requestCode, resultCode);
        share2FbMessengerCallback(requestCode);
    }

    /**
     * Shared by ShareApi, ShareDialog and MessageDialog shares: success maps to
     * shareFinished(true), cancel and error map to false.
     */
    private FacebookCallback<Sharer.Result> fbCallback = new FacebookCallback<Sharer.Result>() {
        public void onSuccess(Sharer.Result result) {
            UniSdkUtils.d(TAG, "share success");
            shareFinished(true);
        }

        public void onCancel() {
            UniSdkUtils.d(TAG, "share cancelled");
            shareFinished(false);
        }

        public void onError(FacebookException error) {
            UniSdkUtils.d(TAG, "share failed, errorMsg=" + error.getMessage());
            shareFinished(false);
        }
    };

    /**
     * The share that is waiting for a publish-permission login. shareFinished resets it to null,
     * and shareAgain reads it.
     */
    private ShareInfo mCachedInfo = null;

    /**
     * 分享
     * 
     * @param shareInfo
     *            分享的参数
     */
    @Override
    public void share(ShareInfo shareInfo) {
        UniSdkUtils.i(TAG, "share");
        UniSdkUtils.d(TAG, "shareInfo=" + shareInfo);

        // A null request finishes at once as a failure, without touching any SDK.
        if (null == shareInfo) {
            UniSdkUtils.i(TAG, "shareInfo is null");
            shareFinished(false);
            return;
        }

        // The share channel picks the route: 115 goes to Messenger, 116 opens a page or link for a
        // like, and every other value goes to Facebook.
        if (115 == shareInfo.getShareChannel()) {
            share2FacebookMessenger(shareInfo);
        } else if (116 == shareInfo.getShareChannel()) {
            share2FbLikeNew(shareInfo);
        } else {
            share2Facebook(shareInfo);
        }
    }

    private void share2Facebook(final ShareInfo shareInfo) {
        String type = shareInfo.getType();
        // True only when one of the two Facebook app packages is installed and either
        // SHARE_DIRECTLY is 1 or the caller asked for a dialog. Example: app installed,
        // SHARE_DIRECTLY 0, dialog requested, so the share runs with no login.
        boolean ignoreCheckSession = (hasInstallFbApp("com.facebook.katana") || hasInstallFbApp("com.facebook.lite"))
                                        && (1 == SdkMgr.getInst().getPropInt("SHARE_DIRECTLY", 0)
                                                        || shareInfo.isShowShareDialog());
        // Invites and game requests both use GameRequestDialog, which runs without any
        // checkSession.
        if ("TYPE_INVITE".equals(type)) {
            gameReq(shareInfo);
        } else if ("TYPE_GAME_REQUEST".equals(type)) {
            gameReq(shareInfo);
        } else if ("TYPE_GET_TOKEN".equals(type) || "TYPE_GET_RTMP".equals(type)) {
            // TYPE_GET_RTMP also creates a live video. TYPE_GET_TOKEN only fetches the token.
            getToken(shareInfo, "TYPE_GET_RTMP".equals(type));
        } else if ("TYPE_CLEAR_TOKEN".equals(type)) {
            clearToken();
        } else {
            // Shares directly with whatever session already exists, and skips the publish login.
            if (ignoreCheckSession) {
                doShareActions(shareInfo);
            } else {
                SessionCallback shareCallback = new SessionCallback() {
                    @Override
                    public void call(LoginResult session) {
                        doShareActions(shareInfo);
                    }
                };
                // The request is cached before the login starts, and the share itself runs in the
                // continuation once publish permission has been granted.
                appendCachedInfo(shareInfo);
                checkSession(shareCallback, false);
            }
        }
    }

    private void doShareActions(ShareInfo shareInfo) {
        String type = shareInfo.getType();
        // The dialog is chosen when the FACEBOOK_SHARE_SHOW_TYPE property is non-zero or the
        // request asks for it. Otherwise ShareApi posts without any UI.
        boolean showDialog = 0 != SdkMgr.getInst().getPropInt("FACEBOOK_SHARE_SHOW_TYPE", 0)
                                        || shareInfo.isShowShareDialog();

        // Created and registered before the type is checked, so every type below can report
        // through fbCallback.
        ShareDialog shareDialog = new ShareDialog((Activity) myCtx);
        shareDialog.registerCallback(callbackManager, fbCallback);

        // share link
        if ("TYPE_LINK".equals(type)) {
            UniSdkUtils.i(TAG, "share link callback");
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(shareInfo.getLink()))
                            .setContentTitle(shareInfo.getTitle())
                            .setContentDescription(shareInfo.getText());

            // image is optional
            if (!TextUtils.isEmpty(shareInfo.getImage())) {
                builder.setImageUrl(Uri.parse(shareInfo.getImage()));
            }
            ShareLinkContent content = builder.build();
            // ShareApi.share posts through the Graph API with the current access token. The dialog
            // lets the user confirm or edit the post first.
            if (!showDialog) {
                ShareApi.share(content, fbCallback);
            } else {
                shareDialog.show(content);
            }
        } else if ("TYPE_IMAGE".equals(type)) {
            UniSdkUtils.i(TAG, "share image callback");
            // The image comes from an in-memory bitmap, not from a path or URL.
            SharePhoto photo = new SharePhoto.Builder().setBitmap(shareInfo.getShareBitmap()).build();

            SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
            if (!showDialog) {
                ShareApi.share(content, fbCallback);
            } else {
                shareDialog.show(content);
            }
        } else if ("TYPE_VIDEO".equals(type)) {
            UniSdkUtils.i(TAG, "share video callback");
            File videofile = new File(shareInfo.getVideoUrl());
            ShareVideo video = new ShareVideo.Builder().setLocalUrl(Uri.fromFile(videofile)).build();
            ShareVideoContent content = new ShareVideoContent.Builder()
                            .setVideo(video).setContentDescription(shareInfo.getDesc())
                            .setContentTitle(shareInfo.getTitle()).build();
            if (!showDialog) {
                ShareApi.share(content, fbCallback);
            } else {
                shareDialog.show(content);
            }
        }
    }

    /**
     * Audio, GIF and image go through MessengerUtils with a content Uri and a MIME type. Video and
     * link use MessageDialog and return early.
     */
    private void share2FacebookMessenger(ShareInfo shareInfo) {
        UniSdkUtils.d(TAG, "share2FacebookMessenger shareInfo:" + shareInfo.toString());

        String type = shareInfo.getType();
        Uri uri = null;
        String mimeType = null;
        if ("TYPE_AUDIO".equals(type)) {
            mimeType = "audio/mpeg";
            // Audio also reads its path from getVideoUrl.
            uri = getUriForFile(shareInfo.getVideoUrl());
        } else if ("TYPE_VIDEO".equals(type)) {
            File videofile = new File(shareInfo.getVideoUrl());
            ShareVideo video = new ShareVideo.Builder().setLocalUrl(Uri.fromFile(videofile)).build();
            ShareVideoContent content = new ShareVideoContent.Builder()
                            .setVideo(video).setContentDescription(shareInfo.getDesc())
                            .setContentTitle(shareInfo.getTitle()).build();
            MessageDialog messageDialog = new MessageDialog((Activity) myCtx);
            messageDialog.registerCallback(callbackManager, fbCallback);
            // The static show opens the dialog for the content, and the result is expected through
            // callbackManager.
            MessageDialog.show((Activity) myCtx, content);
            // Returns early so the Messenger file-share steps below do not run for dialog content.
            return;
        } else if ("TYPE_GIF".equals(type)) {
            mimeType = "image/gif";
            uri = getUriForFile(shareInfo.getImage());
        } else if ("TYPE_IMAGE".equals(type)) {
            mimeType = "image/jpeg";
            uri = getUriForFile(shareInfo.getImage());
        } else if ("TYPE_LINK".equals(type)) {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(shareInfo.getLink()))
                            .setContentTitle(shareInfo.getTitle());
            MessageDialog messageDialog = new MessageDialog((Activity) myCtx);
            messageDialog.registerCallback(callbackManager, fbCallback);
            MessageDialog.show((Activity) myCtx, builder.build());
            return;
        } else {
            // Any other type, including null, ends as a failed share with no UI.
            UniSdkUtils.e(TAG, "no share type was set");
            shareFinished(false);
            return;
        }

        // The receiving Messenger package needs read access to the Uri. This matters most for
        // FileProvider content Uris on API 24 and above.
        myCtx.grantUriPermission("com.facebook.orca", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(uri, mimeType).build();

        // Starts the Messenger activity for a result with the Messenger request code. Completion
        // is reported from share2FbMessengerCallback.
        MessengerUtils.shareToMessenger((Activity) myCtx, REQUEST_CODE_SHARE_TO_MESSENGER, shareToMessengerParams);
    }

    private Uri getUriForFile(String strPath) {
        if (Build.VERSION.SDK_INT < 24) {
            return Uri.fromFile(new File(strPath));
        } else {
            // The authority must match a FileProvider declared in the manifest as the package name
            // plus ".fb.fileprovider", and its paths must cover this file, or getUriForFile throws
            // IllegalArgumentException.
            return FileProvider.getUriForFile(myCtx, myCtx.getPackageName() + ".fb.fileprovider", new File(strPath));
        }
    }

    private void share2FbLikeNew(ShareInfo shareInfo) {
        UniSdkUtils.i(TAG, "share2FbLikeNew:" + shareInfo.toString());
        final String fbId = shareInfo.getToUser();
        int intFbId = 0;
        // Non-numeric ids, and numeric ids outside the int range, fail to parse and leave intFbId
        // at 0, which sends the flow to the link branch.
        try {
            intFbId = Integer.parseInt(fbId);
        } catch (Exception e) {
            e.printStackTrace();
            UniSdkUtils.e(TAG, "invalid facebook id : " + fbId);
        }

        if (hasInstallFbApp("com.facebook.katana") && 0 != intFbId) {
            String facebookScheme = "fb://page/" + fbId;
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookScheme));
            ((Activity) myCtx).startActivityForResult(facebookIntent, REQUEST_CODE_LIKE);
        } else {
            String link = shareInfo.getLink();
            // With no app route and no link there is nothing to open, so the share fails at once.
            if (TextUtils.isEmpty(link)) {
                UniSdkUtils.e(TAG, "invalid link");
                shareFinished(false);
            } else {
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                // If no activity handles the link, startActivityForResult throws, and the share is
                // reported as a failure here, not in the result callback.
                try {
                    ((Activity) myCtx).startActivityForResult(facebookIntent, REQUEST_CODE_LIKE);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    shareFinished(false);
                }
            }
        }
    }

    private void share2FbLikeCallback(int requestCode, int resultCode) {
        // Only a RESULT_OK result counts as a successful like.
        if (REQUEST_CODE_LIKE == requestCode) {
            shareFinished(Activity.RESULT_OK == resultCode);
        }
    }

    private void share2FbMessengerCallback(int reqCode) {
        // Every result with the Messenger request code counts as success, whatever the result
        // code.
        if (REQUEST_CODE_SHARE_TO_MESSENGER == reqCode) {
            shareFinished(true);
        }
    }

    @Override
    public void setFloatBtnVisible(boolean v) { // 设置浮动按钮是否可见
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void logout() { // 登出渠道接口，成功后调用 logoutDone
        UniSdkUtils.d(TAG, "logout...");
        // Clears the Facebook session and the common properties, then always reports logout code
        // 0.
        LoginManager.getInstance().logOut();
        resetCommonProp();
        logoutDone(0);
    }

    @Override
    public void openManager() {
    }

    /**
     * 有资格被邀请的好友列表
     */
    private List<AccountInfo> availFriList;

    @Override
    public void queryAvailablesInvitees() {
        UniSdkUtils.i(TAG, "queryAvailablesInvitees");
        final GraphRequest.Callback cb = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                UniSdkUtils.i(TAG, "queryAvailablesInvitees onCompleted: " + response);
                // A new list is built for each response, so the host gets only this query's
                // entries.
                availFriList = new ArrayList<AccountInfo>();
                if (response != null) {
                    JSONObject jsonInvitees = response.getJSONObject();
                    if (jsonInvitees != null && jsonInvitees.length() > 0) {
                        try {
                            // getString and getJSONObject throw on a missing key. Parsing then
                            // stops, but the entries added so far are still delivered below.
                            JSONArray jsonData = jsonInvitees.getJSONArray("data");
                            if (jsonData != null && jsonData.length() > 0) {
                                for (int i = 0; i < jsonData.length(); i++) {
                                    JSONObject jsonInvitee = jsonData.getJSONObject(i);
                                    AccountInfo account = new AccountInfo();
                                    account.setAccountId(jsonInvitee.getString("id"));
                                    account.setNickname(jsonInvitee.getString("name"));
                                    account.setInGame(false);
                                    // The picture URL is nested at picture.data.url in this
                                    // response.
                                    JSONObject jsonPic = jsonInvitee.getJSONObject("picture");
                                    if (jsonPic != null) {
                                        JSONObject jsonPicData = jsonPic.getJSONObject("data");
                                        if (jsonPicData != null) {
                                            account.setIcon(jsonPicData.getString("url"));
                                        }
                                    }
                                    availFriList.add(account);
                                }
                                UniSdkUtils.i(TAG,
                                                "queryAvailablesInvitees, count="
                                                                + jsonData.length());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs on every path, so the host always gets a list, which may be empty.
                queryAvailablesInviteesFinished(availFriList);
            }
        };
        checkSession(new SessionCallback() {
            @Override
            public void call(LoginResult session) {
                UniSdkUtils.i(TAG, "queryAvailablesInvitees callback");
                Bundle bundle = new Bundle();
                // A single page of up to 5000 entries is requested, and no further pages are
                // fetched.
                bundle.putInt("limit", 5000);
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/invitable_friends",
                                bundle, HttpMethod.GET, cb);
                request.executeAsync();
            }
        }, true);
    }

    /**
     * 好友列表
     */
    private List<AccountInfo> friList;

    @Override
    public void queryFriendList() {
        UniSdkUtils.i(TAG, "queryFriendList");
        // Two chained requests. In-game friends from /me/friends come first, and invitable friends
        // are then appended to the same list. queryFriendListFinished is called from the second
        // callback, or from the first when it sends no second request.
        final GraphRequest.Callback cb = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                UniSdkUtils.i(TAG, "queryFriendList onCompleted: " + response);

                // Shared with the nested cb2 callback, which appends invitable friends to the same
                // list.
                friList = new ArrayList<AccountInfo>();
                if (response != null) {
                    JSONObject jsonFriInGame = response.getJSONObject();
                    if (jsonFriInGame != null && jsonFriInGame.length() > 0) {
                        try {
                            JSONArray jsonData = jsonFriInGame.getJSONArray("data");
                            if (jsonData != null && jsonData.length() > 0) {
                                for (int i = 0; i < jsonData.length(); i++) {
                                    JSONObject jsonFri = jsonData.getJSONObject(i);
                                    AccountInfo account = new AccountInfo();
                                    account.setAccountId(jsonFri.getString("id"));
                                    account.setNickname(jsonFri.getString("name"));
                                    account.setInGame(true);
                                    // The icon URL is built from the friend id, not read from the
                                    // picture field of the response.
                                    account.setIcon("http://graph.facebook.com/" + jsonFri.getString("id") + "/picture");
                                    friList.add(account);
                                }
                            }

                            // Runs after the first request, and reports the merged list once the
                            // invitable friends have been added.
                            final GraphRequest.Callback cb2 = new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    UniSdkUtils.i(TAG, "queryAvailablesInvitees callback");
                                    if (response != null) {
                                        JSONObject jsonInvitees = response.getJSONObject();
                                        if (jsonInvitees != null && jsonInvitees.length() > 0) {
                                            try {
                                                JSONArray jsonData = jsonInvitees.getJSONArray("data");
                                                if (jsonData != null && jsonData.length() > 0) {
                                                    for (int i = 0; i < jsonData.length(); i++) {
                                                        JSONObject jsonInvitee = jsonData.getJSONObject(i);
                                                        AccountInfo account = new AccountInfo();
                                                        account.setAccountId(jsonInvitee.getString("id"));
                                                        account.setNickname(jsonInvitee.getString("name"));
                                                        account.setInGame(false);
                                                        JSONObject jsonPic = jsonInvitee.getJSONObject("picture");
                                                        if (jsonPic != null) {
                                                            JSONObject jsonPicData = jsonPic.getJSONObject("data");
                                                            if (jsonPicData != null) {
                                                                account.setIcon(jsonPicData.getString("url"));
                                                            }
                                                        }
                                                        friList.add(account);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    queryFriendListFinished(friList);
                                }
                            };
                            // Runs in read mode right after a read-mode query, so the cached
                            // session is normally reused without a second login.
                            checkSession(new SessionCallback() {
                                @Override
                                public void call(LoginResult session) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("limit", 5000);
                                    GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                                                    "/me/invitable_friends", bundle, HttpMethod.GET, cb2);
                                    request.executeAsync();
                                }
                            }, true);
                            // Returns so that the fallback queryFriendListFinished below does not
                            // also run. cb2 reports instead.
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached when the response is empty or null, or when parsing the in-game list
                // threw, so no second request is made.
                queryFriendListFinished(friList);
            }
        };
        checkSession(new SessionCallback() {
            @Override
            public void call(LoginResult session) {
                UniSdkUtils.i(TAG, "queryFriendList callback");
                Bundle bundle = new Bundle();
                bundle.putInt("limit", 5000);
                // The picture is requested at 200 by 200 pixels.
                bundle.putString("fields", "id,name,picture.height(200).width(200)");
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", bundle,
                                HttpMethod.GET, cb);
                request.executeAsync();
            }
        }, true);
    }

    /**
     * 更新用户在Facebook上的成就
     * 
     * @param step
     *            为0时删除该成就，否则提交该成就
     */
    @Override
    public void updateAchievement(final String achievenmentId, final int step) {
        UniSdkUtils.i(TAG, "updateAchievement");
        SessionCallback callback = new SessionCallback() {
            @Override
            public void call(LoginResult session) {
                // to change the achievement
                Bundle params = new Bundle();
                params.putString("achievement", achievenmentId);

                HttpMethod method = HttpMethod.POST;
                // The step value only picks the verb: 0 deletes the achievement, and any other
                // value (for example 3 or -1) posts it.
                if (step == 0) {
                    method = HttpMethod.DELETE;
                }
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/achievements",
                                params, method, new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response) {
                                        UniSdkUtils.i(TAG, "updateAchievement onCompleted: " + response);
                                        boolean res = false;
                                        if (response != null) {
                                            JSONObject respJson = response.getJSONObject();
                                            UniSdkUtils.i(TAG, "response:" + respJson);
                                            // Success requires a JSON body whose "success" field
                                            // is true. A missing field counts as false.
                                            res = respJson != null && respJson.optBoolean("success");
                                        }
                                        updateAchievementFinished(res);
                                    }
                                });
                request.executeAsync();
            }
        };

        checkSession(callback, true);
    }

    /**
     * 游戏内好友列表
     */
    private List<AccountInfo> friInGameList;

    @Override
    public void queryFriendListInGame() {
        UniSdkUtils.i(TAG, "queryFriendListInGame");
        final GraphRequest.Callback cb = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                UniSdkUtils.i(TAG, "queryFriendListInGame onCompleted: " + response);
                // Rebuilt on each response, like the other friend lists.
                friInGameList = new ArrayList<AccountInfo>();
                if (response != null) {
                    JSONObject jsonFriInGame = response.getJSONObject();
                    if (jsonFriInGame != null && jsonFriInGame.length() > 0) {
                        try {
                            JSONArray jsonData = jsonFriInGame.getJSONArray("data");
                            if (jsonData != null && jsonData.length() > 0) {
                                for (int i = 0; i < jsonData.length(); i++) {
                                    JSONObject jsonFri = jsonData.getJSONObject(i);
                                    AccountInfo account = new AccountInfo();
                                    account.setAccountId(jsonFri.getString("id"));
                                    account.setNickname(jsonFri.getString("name"));
                                    account.setInGame(true);
                                    JSONObject jsonPic = jsonFri.getJSONObject("picture");
                                    if (jsonPic != null) {
                                        JSONObject jsonPicData = jsonPic.getJSONObject("data");
                                        if (jsonPicData != null) {
                                            account.setIcon(jsonPicData.getString("url"));
                                        }
                                    }
                                    friInGameList.add(account);
                                }
                                UniSdkUtils.i(TAG,
                                                "queryFriendListInGame, count=" + jsonData.length());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                queryFriendListInGameFinished(friInGameList);
            }
        };
        checkSession(new SessionCallback() {
            @Override
            public void call(LoginResult session) {
                UniSdkUtils.i(TAG, "queryFriendListInGame callback");
                Bundle bundle = new Bundle();
                bundle.putString("fields", "id,name,picture.height(200).width(200)");
                bundle.putInt("limit", 5000);
                // When QUERY_FB_UID is set, the friends of that user id are queried. Otherwise the
                // current user's friends are.
                String fbId = SdkMgr.getInst().getPropStr("QUERY_FB_UID");
                GraphRequest request;
                if (TextUtils.isEmpty(fbId)) {
                    request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", bundle,
                                    HttpMethod.GET, cb);
                } else {
                    request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + fbId + "/friends", bundle,
                                    HttpMethod.GET, cb);
                }
                request.executeAsync();
            }
        }, true);
    }

    /**
     * 邀请好友
     * 
     * @param shareInfo
     */
    private void inviteFri(final ShareInfo shareInfo) {
        // Opens the app-invite dialog after a read-mode session, and reports its outcome through
        // shareFinished.
        UniSdkUtils.i(TAG, "inviteFri");
        UniSdkUtils.d(TAG, "shareInfo=" + shareInfo);
        SessionCallback inviteCallback = new SessionCallback() {

            @Override
            public void call(LoginResult session) {
                if (myCtx == null) {
                    UniSdkUtils.w(TAG, "myCtx is null, can't call invite");
                    shareFinished(false);
                }
                UniSdkUtils.i(TAG, "inviteFri callback");
                // canShow is checked first, and the invite fails without opening any UI when the
                // dialog cannot be shown.
                if (AppInviteDialog.canShow()) {

                    AppInviteContent.Builder builder = new AppInviteContent.Builder()
                                    .setApplinkUrl(shareInfo.getLink())
                                    .setPreviewImageUrl(shareInfo.getImage());

                    AppInviteContent content = builder.build();
                    AppInviteDialog appInviteDialog = new AppInviteDialog((Activity) myCtx);
                    appInviteDialog.registerCallback(callbackManager,
                                    new FacebookCallback<AppInviteDialog.Result>() {

                                        public void onSuccess(AppInviteDialog.Result result) {
                                            UniSdkUtils.i(TAG, "invite successfully");
                                            shareFinished(true);
                                        }

                                        public void onCancel() {
                                            UniSdkUtils.w(TAG, "invite is cancelled");
                                            shareFinished(false);
                                        }

                                        public void onError(FacebookException e) {
                                            UniSdkUtils.w(TAG, "invite failed, msg = " + (e != null ? e.getMessage()
                                                            : ""));
                                            shareFinished(false);
                                        }
                                    });
                    AppInviteDialog.show((Activity) myCtx, content);
                } else {
                    UniSdkUtils.w(TAG, "invite dialog can't be opened");
                    shareFinished(false);
                }
            }
        };
        checkSession(inviteCallback, true);
    }

    private void getToken(final ShareInfo shareInfo, final boolean needRtmp) {

        SessionCallback callback = new SessionCallback() {
            @Override
            public void call(final LoginResult result) {
                // Requires a publish-mode session. The token is stored under FACEBOOK_TOKEN before
                // either branch.
                SdkMgr.getInst().setPropStr(
                                "FACEBOOK_TOKEN", result
                                                .getAccessToken().getToken());
                // A plain token request ends here with success.
                if (!needRtmp) {
                    shareFinished(true);
                    return;
                }

                Bundle bundle = new Bundle();
                // The description uses desc first and falls back to text. Empty values leave the
                // key out.
                String txt = shareInfo.getDesc();
                if (TextUtils.isEmpty(txt)) {
                    txt = shareInfo.getText();
                }
                if (!TextUtils.isEmpty(txt)) {
                    bundle.putString("description", txt);
                }
                txt = shareInfo.getTitle();
                if (!TextUtils.isEmpty(txt)) {
                    bundle.putString("title", txt);
                }
                // privacy is sent as a JSON string, which makes the live video visible to
                // everyone.
                bundle.putString("privacy", "{\"value\":\"EVERYONE\"}");
                // Creates a live video for the logged-in user. The stream URLs come back in the
                // response.
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                                "/" + result.getAccessToken().getUserId() + "/live_videos", bundle,
                                HttpMethod.POST, new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response) {
                                        UniSdkUtils.i(TAG, "/live_videos: " + response);

                                        String streamUrl = null;
                                        String secureStreamUrl = null;
                                        if (null != response) {
                                            JSONObject jsonObject = response.getJSONObject();
                                            if (null != jsonObject) {
                                                streamUrl = jsonObject.optString("stream_url");
                                                secureStreamUrl = jsonObject.optString("secure_stream_url");
                                                SdkMgr.getInst().setPropStr(
                                                                "FACEBOOK_STREAM_URL", streamUrl);
                                                SdkMgr.getInst().setPropStr(
                                                                "FACEBOOK_SECURE_STREAM_URL", secureStreamUrl);
                                            }
                                        }
                                        // optString returns "" for a missing field, so the request
                                        // succeeds only when both stream URLs are present and
                                        // non-empty.
                                        shareFinished(!TextUtils.isEmpty(streamUrl)
                                                        && !TextUtils.isEmpty(secureStreamUrl));
                                    }
                                });
                request.executeAsync();
            }
        };

        {
            // Publish mode, so a read-mode cached session forces a new login here.
            checkSession(callback, false);
        }
    }

    private void clearToken() {
        // Logs out and clears the three stored token and stream properties, then reports success
        // unconditionally.
        LoginManager.getInstance().logOut();
        SdkMgr.getInst().setPropStr("FACEBOOK_TOKEN", null);
        SdkMgr.getInst().setPropStr("FACEBOOK_STREAM_URL", null);
        SdkMgr.getInst().setPropStr("FACEBOOK_SECURE_STREAM_URL", null);
        shareFinished(true);
    }

    private void gameReq(final ShareInfo shareInfo) {
        UniSdkUtils.d(TAG, "gameReq");
        // No session check is made here, and the dialog uses whatever Facebook state already
        // exists.
        GameRequestDialog requestDialog = new GameRequestDialog((Activity) myCtx);
        requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                UniSdkUtils.d(TAG, "gameReq - onSuccess: " + result);
                shareFinished(true);
            }

            @Override
            public void onCancel() {
                UniSdkUtils.d(TAG, "gameReq - onCancel");
                shareFinished(false);
            }

            @Override
            public void onError(FacebookException e) {
                UniSdkUtils.d(TAG, "gameReq - onError: " + e);
                shareFinished(false);
            }
        });

        // The message uses text first and falls back to desc.
        String msg = shareInfo.getText();
        if (TextUtils.isEmpty(msg)) {
            msg = shareInfo.getDesc();
        }
        GameRequestContent content = new GameRequestContent.Builder()
                        .setTitle(shareInfo.getTitle())
                        .setMessage(msg)
                        .build();
        requestDialog.show(content);
    }

    private int getAge(String birthday) {
        // Only the month/day/year pattern parses. Any other birthday string throws ParseException,
        // and the age stays 0.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        int age = 0;
        try {
            Date bdDate = sdf.parse(birthday);
            Calendar dob = Calendar.getInstance();
            dob.setTime(bdDate);
            Calendar today = Calendar.getInstance();
            // Subtracts the birth year from the current year, then takes one off when this year's
            // birthday has not yet come. For example, a year difference of 30 with today's month
            // earlier than the birth month gives 29. Calendar.MONTH starts at 0 for both dates, so
            // the comparison is still correct.
            age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
            if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
                age--;
            } else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                            && today.get(Calendar.DATE) < dob.get(Calendar.DATE)) {
                age--;
            }
        } catch (ParseException e) {
            UniSdkUtils.w(TAG, "birthday is wrong");
            e.printStackTrace();
        }

        return age;
    }

    @Override
    public void queryRank(final QueryRankInfo queryRank) {
        UniSdkUtils.i(TAG, "queryRank");
        final GraphRequest.Callback cb = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                UniSdkUtils.i(TAG, "queryRank onCompleted");
                // An empty list is returned when the response is null, empty or cannot be parsed.
                List<AccountInfo> list = new ArrayList<AccountInfo>();
                if (response != null) {
                    JSONObject respJson = response.getJSONObject();
                    UniSdkUtils.i(TAG, "response:" + respJson);
                    JSONArray jsonData;
                    if (respJson != null && respJson.length() > 0) {
                        try {
                            jsonData = respJson.getJSONArray("data");
                            if (jsonData != null && jsonData.length() > 0) {
                                UniSdkUtils.i(TAG, "queryRank, count=" + jsonData.length());
                                for (int i = 0; i < jsonData.length(); i++) {
                                    JSONObject json = jsonData.getJSONObject(i);
                                    AccountInfo accInfo = new AccountInfo();
                                    // optInt gives 0 when the score is missing.
                                    int score = json.optInt("score");
                                    accInfo.setRankScore(score);
                                    JSONObject userJson = json.optJSONObject("user");
                                    // Entries without a user object are still added, with only
                                    // their score filled in.
                                    if (null != userJson) {
                                        String name = userJson.optString("name");
                                        String id = userJson.optString("id");
                                        accInfo.setAccountId(id);
                                        accInfo.setNickname(name);

                                    }
                                    list.add(accInfo);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                queryRankFinished(list);
            }
        };
        checkSession(new SessionCallback() {
            @Override
            public void call(LoginResult session) {
                UniSdkUtils.i(TAG, "queryRank callback");
                Bundle bundle = new Bundle();
                // Reads the scores visible to the current user. No fields or paging parameters are
                // sent.
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/scores", bundle,
                                HttpMethod.GET, cb);
                request.executeAsync();
            }
        }, true);
    }

    @Override
    public void updateRank(String rankType, double score) {
        UniSdkUtils.i(TAG, "updateRank");
        final GraphRequest.Callback cb = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                UniSdkUtils.i(TAG, "updateRank onCompleted");
                boolean res = false;
                if (response != null) {
                    JSONObject respJson = response.getJSONObject();
                    UniSdkUtils.i(TAG, "response:" + respJson);
                    res = respJson != null && respJson.optBoolean("success");
                }
                updateRankFinished(res);
            }
        };
        checkSession(new SessionCallback() {
            @Override
            public void call(LoginResult session) {
                UniSdkUtils.i(TAG, "updateRank callback");
                Bundle bundle = new Bundle();
                // The score is cast to int, so the fraction is cut off: 99.9 is posted as 99.
                bundle.putInt("score", (int) score);
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/scores", bundle,
                                HttpMethod.POST, cb);
                request.executeAsync();
            }
        }, true);
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    protected String getUniSDKVersion() {
        // Appends a fixed suffix to the SDK version.
        return getSDKVersion() + "(6)";
    }

    @Override
    public void extendFunc(String args) {
        super.extendFunc(args);
    }

    @Override
    public void shareFinished(boolean result) {
        // Clears the cached share after every share completion, whatever the outcome, so
        // shareAgain has nothing left to resend.
        super.shareFinished(result);
        mCachedInfo = null;
    }

    private void appendCachedInfo(ShareInfo shareInfo) {
        // Holds only one request, and a newer share replaces an older one.
        mCachedInfo = shareInfo;
    }

    private void shareAgain() {
        if (null != mCachedInfo) {
            // Re-enters share with the cached request. The cache is cleared afterwards whether or
            // not anything was resent.
            share(mCachedInfo);
        }

        mCachedInfo = null;
    }

    private boolean hasInstallFbApp(String packageName) {
        PackageManager packageManager = myCtx.getPackageManager();
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // any exception counts as not installed.
            packageManager.getPackageInfo(packageName, 0);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }

        return installed;
    }

    public boolean hasPlatform(String platform) {
        UniSdkUtils.i(TAG, "hasPlatform: " + platform);

        if (TextUtils.isEmpty(platform)) {
            return false;
        }

        boolean supported = false;
        // Matching ignores case: "messenger" checks for the Messenger package, and "facebook"
        // checks for either Facebook app package. Every other name gives false.
        String pf = platform.toLowerCase();
        if (pf.equals("messenger")) {
            supported = hasInstallFbApp("com.facebook.orca");
        } else if (pf.equals("facebook")) {
            supported = hasInstallFbApp("com.facebook.katana") || hasInstallFbApp("com.facebook.lite");
        }

        return supported;
    }

}

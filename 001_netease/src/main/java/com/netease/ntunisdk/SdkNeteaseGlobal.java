/*
 * Adapts a mobile account and payment SDK to the SdkBase channel contract. init builds the
 * MpayOverseaApi from configured props, and the login and center calls hand it LoginCallback
 * instances. Their results update the session props, the parallel bound-type arrays and the
 * BOUND_TYPES strings before loginDone or logoutDone reports back. Order checks are routed to a
 * payment child in sdkInstMap, and share, rank, achievement and friend calls are forwarded to
 * children in loginSdkInstMap when present. For the google_play child, the order and SKU-query
 * listeners are swapped by reflection for wrappers that build PayRecord receipts, fill prices from
 * cached SKU details (querying them when missing) and upload them through setReceiptInfo.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayConfig;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.MpayOverseaApi;
import com.netease.mpay.oversea.User;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OnOrderCheckListener;
import com.netease.ntunisdk.base.OnQuerySkuDetailsListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.QueryRankInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.SkuDetailsInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SdkNeteaseGlobal extends SdkBase {
	private static final String TAG = "UniSDK netease_global";
	private static final String VER = "1.11.0";

	private static final String CHANNEL		= "netease_global";

	private static final String LINE         = "line";
	private static final String TWITTER	  	 = "twitter";
	private static final String FACEBOOK_SDK = "facebook_sdk";
	private static final String GOOGLE       = "google";

	private static final String AMAZON      = "amazon";
	private static final String MYCARD      = "mycard";
	private static final String GOOGLE_PLAY	= "google_play";

	//订单渠道没有对应实例时，按此顺序选择支付渠道
	private static final String[] PAY_CHANNELS_ORDER = {AMAZON, MYCARD, GOOGLE_PLAY};

	/**
	 * One callback instance serves the login and switch flows and one serves the bind and
	 * user-center flows; CenterCallback differs only in ignoring failures.
	 */
	private LoginCallback mLoginCallback;
	private CenterCallback mCenterCallback;

	/**
	 * Parallel arrays filled by setLoginType with the same length and order: index i holds the
	 * mapped number and name of the user's i-th bound type. Both are null before login and after
	 * logout or a login failure, which getAuthType and getAuthTypeName report as 0 and "unlogin".
	 */
	private int[] mBoundTypes = null;
	private String[] mBoundTypeNames = null;
	/**
	 * Only init reads this, so setDebugMode must be called before init to affect the API's debug
	 * mode.
	 */
	private boolean debugMode = false;

	//for google play
	private Map<String, SkuDetailsInfo> mCachedSkuDetails = new HashMap<>();
	/**
	 * Holds pending receipts whose product id is not yet in the SKU details cache, until the
	 * wrapped query listener sees that id. PayRecord does not override equals or hashCode, so each
	 * record is a distinct entry even when two share an order id.
	 */
	private Set<PayRecord> mCachedSet = new HashSet<>();

	/**
	 * Set once resetQuerySkuCallback finds a google_play child, so the order wrapper does not wrap
	 * the query listener again before every SKU query.
	 */
	private boolean queryRewrite = false;

	public SdkNeteaseGlobal(Context ctx) {
		super(ctx);
		mLoginCallback = new LoginCallback();
		mCenterCallback = new CenterCallback();
	}



	/**
	 * Registers the supported features, then creates the API from the APPID, GAME_REGION and
	 * LANGUAGE_CODE props and the base device id. myCtx must be an Activity, or the cast throws
	 * ClassCastException. The listener gets finishInit(0) at once, without waiting on any result
	 * from the API.
	 */
	@Override
	public void init(OnFinishInitListener l) {
		UniSdkUtils.i(TAG, "try netease init current thread:" + Thread.currentThread().getId());
		setFeature("FEATURE_HAS_GUEST", true);
		setFeature("FEATURE_HAS_GUEST_BIND", true);
		setFeature("FEATURE_HAS_SHARE", true);
		setFeature("FEATURE_NEED_UNITED_LOGIN", true);
		setFeature("FEATURE_HAS_QUERYSKUDETAILS", true);
		setFeature("FEATURE_HAS_ACHIEVEMENT", true);
		setFeature("FEATURE_HAS_MANAGER", true);
		setFeature("FEATURE_HAS_SWITCH_ACCOUNT", true);
		setFeature("FEATURE_HAS_FRIEND", true);

		String appKey = getPropStr("APPID");
		MpayConfig.GameRegion region = getGameRegion();
		MpayConfig.GameLanguage language = getLanguage();
		mSdkInstance = new MpayOverseaApi((Activity) myCtx, appKey, getAppChannel(), super.getDeviceId(), region, language);

		// Debug output is on when setDebugMode(true) ran earlier or when a file named
		// netease_global_debug_on exists in the app's external files directory.
		boolean openDebug = debugMode || new File(myCtx.getExternalFilesDir(null), "netease_global_debug_on").exists();
		UniSdkUtils.d(TAG, "openDebug=" + openDebug);
		mSdkInstance.enableDebugMode(openDebug);

		if (null != l) {
			l.finishInit(0);
		}
	}

	/**
	 * Null until init runs; the login, center, session and role-upload entry points test it and
	 * log an error or return a default while it is null.
	 */
	private MpayOverseaApi mSdkInstance;

	/**
	 * Runs resetOrderCallback after the base call, so the wrapper installed on the google_play
	 * child captures whatever listener that child holds once the base call has returned.
	 */
	@Override
	public void setOrderListener(OnOrderCheckListener l, int mode) {
		super.setOrderListener(l, mode);
		resetOrderCallback();
	}

	/**
	 * Same pattern for SKU-detail queries; this also sets queryRewrite when a google_play child
	 * exists.
	 */
	@Override
	public void setQuerySkuDetailsListener(OnQuerySkuDetailsListener l, int mode) {
		super.setQuerySkuDetailsListener(l, mode);

		resetQuerySkuCallback();
	}

	private MpayConfig.GameRegion getGameRegion() {
		return getGameRegionNormal();
	}

	/**
	 * Maps GAME_REGION: "US" gives RegionUS, "JP" gives RegionJP, and anything else, including a
	 * missing prop, gives RegionSG.
	 */
	private MpayConfig.GameRegion getGameRegionNormal() {
		MpayConfig.GameRegion region = MpayConfig.GameRegion.RegionSG;
		String regionCode = getPropStr("GAME_REGION");
		if("US".equals(regionCode)){
			region = MpayConfig.GameRegion.RegionUS;
		} else if("JP".equals(regionCode)){
			region = MpayConfig.GameRegion.RegionJP;
		}
		return region;
	}

	/**
	 * Maps LANGUAGE_CODE to the API language; for example, "ZH_HANT" or "ZH_HK" gives ZH_HK.
	 * Matching is case-sensitive, so "zh_cn", an unknown code or a missing prop all fall back to
	 * EN.
	 */
	private MpayConfig.GameLanguage getLanguage(){
		MpayConfig.GameLanguage lan = MpayConfig.GameLanguage.EN;
		String languageCode = getPropStr("LANGUAGE_CODE");
		if("ZH_HANS".equals(languageCode) || "ZH_CN".equals(languageCode)){
			lan = MpayConfig.GameLanguage.ZH_CN;
		} else if("ZH_HANT".equals(languageCode) || "ZH_HK".equals(languageCode)){
			lan = MpayConfig.GameLanguage.ZH_HK;
		} else if("ZH_TW".equals(languageCode)){
			lan = MpayConfig.GameLanguage.ZH_TW;
		} else if("EN".equals(languageCode)){
			lan = MpayConfig.GameLanguage.EN;
		} else if("JA".equals(languageCode)){
			lan = MpayConfig.GameLanguage.JA;
		}
		return lan;
	}

	/**
	 * Any exception from the account-switch call, including the one thrown when init has not run,
	 * is only logged as a warning.
	 */
	@Override
	public void switchAccount() {
		UniSdkUtils.d(TAG, "switchAccount");
		try{
			mSdkInstance.presentAccountSwitch(mLoginCallback);
		}catch(Exception e) {
			UniSdkUtils.w(TAG, e.getMessage());
		}

	}

	/**
	 * Clears only local login state: the API is not called, and logoutDone(0) is reported at once.
	 */
	@Override
	public void logout() {
		UniSdkUtils.d(TAG, "logout");
		mBoundTypes = null;
		mBoundTypeNames = null;
		resetCommonProp();
		logoutDone(0);
	}



	@Override
	public void setDebugMode(boolean enabled) {
		UniSdkUtils.i(TAG, "setDebugMode to " + enabled);
		debugMode = enabled;
	}

	/**
	 * Returns "not_login" before init or while not logged in; otherwise it returns the SESSION
	 * prop stored by onLoginSuccess.
	 */
	@Override
	public String getLoginSession() {
		if (null == mSdkInstance) {
			UniSdkUtils.e(TAG, "SDK is uninitialized!");
			return "not_login";
		}
		if (hasLogin()) {
			return getPropStr("SESSION");
		} else {
			return "not_login";
		}
	}

	/**
	 * Returns the DEVICE_ID stored at login, not the base-class device id passed to the API in
	 * init; the result is empty before init or login.
	 */
	@Override
	public String getDeviceId() {
		if (null == mSdkInstance) {
			UniSdkUtils.e(TAG, "SDK is uninitialized!");
			return "";
		}
		if (hasLogin()) {
			return getPropStr("DEVICE_ID");
		} else {
			return "";
		}
	}

	/**
	 * Returns the UIN prop set by onLoginSuccess; upLoadUserInfo and uploadRecord pass it as the
	 * user id, so before login they send an empty string.
	 */
	@Override
	public String getLoginUid() {
		if (null == mSdkInstance) {
			UniSdkUtils.e(TAG, "SDK is uninitialized!");
			return "";
		}
		if (hasLogin()) {
			return getPropStr("UIN");
		} else {
			return "";
		}
	}

	/**
	 * If the order's channel has no instance, the first child present in PAY_CHANNELS_ORDER is
	 * used and written back to the order. For example, with mycard and google_play children, an
	 * order for a missing channel goes to mycard. With none present, the order returns through
	 * checkOrderDone with status 3 and the reason "No pay way".
	 */
	@Override
	public void checkOrder(OrderInfo oi) {
		UniSdkUtils.d(TAG, "checkOrder: " + OrderInfo.obj2Json(oi));
		String orderChannel = oi.getOrderChannel();

		if (!sdkInstMap.containsKey(orderChannel)) {
			for (String channel : PAY_CHANNELS_ORDER) {
				if (sdkInstMap.containsKey(channel)) {
					UniSdkUtils.d(TAG, channel + " checkOrder");
					oi.setOrderChannel(channel);
					sdkInstMap.get(channel).checkOrder(oi);
					return;
				}
			}

			UniSdkUtils.w(TAG, "No pay way");
			oi.setOrderStatus(3);
			oi.setOrderErrReason("No pay way");
			checkOrderDone(oi);
		} else {
			UniSdkUtils.d(TAG, orderChannel + " checkOrder");
			oi.setOrderChannel(orderChannel);
			sdkInstMap.get(orderChannel).checkOrder(oi);
		}
	}

	/**
	 * MIGRATE_CODE_LOGIN selects the flow: 0 or a missing prop uses the normal login, and any
	 * other value uses the migrate-code login. Both flows report through mLoginCallback.
	 */
	@Override
	public void login() {
		UniSdkUtils.d(TAG, "login");
		if (null == mSdkInstance) {
			UniSdkUtils.e(TAG, "SDK is uninitialized!");
			return;
		}
		try {
			int migrateCode = getPropInt("MIGRATE_CODE_LOGIN", 0);
			if(migrateCode==0){
				mSdkInstance.login(mLoginCallback);
			}else{
				mSdkInstance.migrateCodeLogin(mLoginCallback);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the bind UI with mCenterCallback, so a successful bind arrives at onBindSuccess and a
	 * failure is ignored instead of clearing the session.
	 */
	@Override
	public void guestBind() {
		UniSdkUtils.d(TAG, "bind guest");
		if (null == mSdkInstance) {
			UniSdkUtils.e(TAG, "SDK is uninitialized!");
			return;
		}
		try {
			mSdkInstance.openBindCenter(mCenterCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Compares against names from getUniAuthTypeName, such as "google" or "facebook", not against
	 * child keys like "facebook_sdk"; it returns false before login.
	 */
	@Override
	public boolean isBinded(String platform) {
		return hasAuthTypeName(platform);
	}

	@Override
	public void openManager() {
		UniSdkUtils.d(TAG, "user center");
		if (null == mSdkInstance) {
			UniSdkUtils.e(TAG, "SDK is uninitialized!");
			return;
		}
		try {
			mSdkInstance.openUserCenter(mCenterCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getChannel() {
		return CHANNEL;
	}

	/**
	 * Builds the role map from the USERINFO_* props plus the lowercase region_id and region_name
	 * props, then syncs it under the current login uid.
	 */
	public void upLoadUserInfo(){
		if (null == mSdkInstance) {
			UniSdkUtils.e(TAG, "SDK not init.");
		}else {
			UniSdkUtils.d(TAG, "call upLoadUserInfo...");
			
			Map<String, String> roleInfo = new HashMap<>();
			roleInfo.put("role_id", getPropStr("USERINFO_UID"));
			roleInfo.put("nickname", getPropStr("USERINFO_NAME"));
			roleInfo.put("grade", getPropStr("USERINFO_GRADE"));
			roleInfo.put("host_id", getPropStr("USERINFO_HOSTID"));
            roleInfo.put("host_name", getPropStr("USERINFO_HOSTNAME"));
			roleInfo.put("type_id", getPropStr("USERINFO_ROLE_TYPE_ID"));
			roleInfo.put("type_name", getPropStr("USERINFO_ROLE_TYPE_NAME"));
			roleInfo.put("menpai_id", getPropStr("USERINFO_MENPAI_ID"));
			roleInfo.put("menpai_name", getPropStr("USERINFO_MENPAI_NAME"));
			roleInfo.put("capability", getPropStr("USERINFO_CAPABILITY"));
			roleInfo.put("vip", getPropStr("USERINFO_VIP"));
			roleInfo.put("gang_id", getPropStr("USERINFO_GANG_ID"));
			roleInfo.put("gang_name", getPropStr("USERINFO_ORG"));
			roleInfo.put("region_id", getPropStr("region_id"));
			roleInfo.put("region_name", getPropStr("region_name"));

			String uid = getLoginUid();
			mSdkInstance.syncRoleInfo(uid, roleInfo);
			UniSdkUtils.d(TAG, "upLoadUserInfo roleInfo:" + roleInfo);
		}
	}

	/**
	 * Collapses the bound types to one number: none gives 0, exactly one gives its mapped value
	 * (boundTypes {3} gives 5), and two or more give 1.
	 */
	@Override
	public int getAuthType() {
		if (mBoundTypes == null || mBoundTypes.length == 0) {
			return 0;
		}
		if (mBoundTypes.length < 2) {
			return mBoundTypes[mBoundTypes.length - 1];
		}
		return 1;
	}

	/**
	 * Same rule for names: none gives "unlogin", exactly one gives its name ({1} gives "guest"),
	 * and two or more give "native".
	 */
	@Override
	public String getAuthTypeName() {
		if (mBoundTypeNames == null || mBoundTypeNames.length == 0) {
			return "unlogin";
		}
		if (mBoundTypeNames.length < 2) {
			return mBoundTypeNames[mBoundTypeNames.length - 1];
		}
		return "native";
	}

	@Override
	public String getSDKVersion() {
		return VER;
	}


	/**
	 * Appends "(1)" to VER, giving "1.11.0(1)".
	 */
	@Override
	public String getUniSDKVersion() {
		return getSDKVersion() + "(1)";
	}

	/**
	 * Only the methodId "setLanguage" (any case) is acted on: it re-reads LANGUAGE_CODE through
	 * getLanguage and pushes the result to the API, so the prop must be updated before this call.
	 * Malformed JSON and any other exception are ignored.
	 */
	@Override
	public void extendFunc(String jsonStr) {
		UniSdkUtils.d(TAG, "extendFunc: " + jsonStr);
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			String methodId = jObj.optString("methodId");
			if ("setLanguage".equalsIgnoreCase(methodId)) {
				if (null != mSdkInstance) {
					MpayConfig.GameLanguage language = getLanguage();
					mSdkInstance.setLanguage(language);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Picks a child from loginSdkInstMap by share channel code: 114 goes to line, 111 to twitter,
	 * and 108, 115 and 116 to facebook_sdk. A missing child or any other code only logs a warning;
	 * this method reports no share result itself.
	 */
	@Override
	public void share(ShareInfo si) {
		UniSdkUtils.d(TAG, "share: " + ShareInfo.obj2JsonStr(si));
		switch (si.getShareChannel()) {
			case 114: {
				if (loginSdkInstMap.containsKey(LINE)) {
					loginSdkInstMap.get(LINE).share(si);
				} else {
					UniSdkUtils.w(TAG, "没有打包line sdk");
				}
			}
			break;
			case 111: {
				if (loginSdkInstMap.containsKey(TWITTER)) {
					loginSdkInstMap.get(TWITTER).share(si);
				} else {
					UniSdkUtils.w(TAG, "没有打包twitter sdk");
				}
			}
			break;
			case 108:
			case 115:
			case 116: {
				if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
					loginSdkInstMap.get(FACEBOOK_SDK).share(si);
				} else {
					UniSdkUtils.w(TAG, "没有打包facebook sdk");
				}
			}
			break;
			default: {
				UniSdkUtils.w(TAG, "没有设置分享渠道：shareInfo.setShareChannel");
			}
			break;
		}
	}

	//=========================================login callback==========================

	private class LoginCallback implements MpayLoginCallback {
		/**
		 * Stores the uid, token and device id as UIN, SESSION and DEVICE_ID, rebuilds the bound
		 * types and sets LOGIN_STAT, all before loginDone(0), so listeners notified by loginDone
		 * read the new account. The device id also goes to setJFSauth.
		 */
		@Override
		public void onLoginSuccess(User user) {
			UniSdkUtils.d(TAG, String.format("onLoginSuccess, thread=%d, uid=%s, devId=%s",
					Thread.currentThread().getId(),
					user.uid, user.deviceId));
			UniSdkUtils.d(TAG, "onLoginSuccess, boundTypes=" + Arrays.toString(user.boundTypes));

			setPropStr("UIN", user.uid);
			setPropStr("SESSION", user.token);
			setPropStr("DEVICE_ID", user.deviceId);
			setLoginType(user);

			setPropInt("LOGIN_STAT", 1);
			SdkNeteaseGlobal.this.setJFSauth("deviceid", user.deviceId, false);
			loginDone(0);
		}
	
		/**
		 * Updates only the bound types after a bind; the uid and session props stay from the
		 * earlier login, and the result is reported as loginDone(13).
		 */
		@Override
		public void onBindSuccess(User user) {
			UniSdkUtils.d(TAG, String.format("onBindSuccess, thread=%d, uid=%s, devId=%s",
					Thread.currentThread().getId(),
					user.uid, user.deviceId));
			UniSdkUtils.d(TAG, "onBindSuccess, boundTypes=" + Arrays.toString(user.boundTypes));
            setLoginType(user);
			loginDone(13);
		}
	
		/**
		 * Code 1003 is only logged and keeps the current login; any other code clears the bound
		 * types and common props and reports loginDone(10).
		 */
		@Override
		public void onFailure(int code, String msg) {
			UniSdkUtils.d(TAG, String.format("onFailure, code=%d, msg=%s", code, msg));
			switch (code) {
				case 1003:
					UniSdkUtils.d(TAG, "bind cancel or failure.");
					break;

				default:
					mBoundTypes = null;
					mBoundTypeNames = null;
					resetCommonProp();
					loginDone(10);
					break;
			}
		}
	
		/**
		 * Handles a logout started by the SDK: it clears the same state as logout() but reports
		 * logoutDone(3).
		 */
		@Override
		public void onUserLogout() {
			UniSdkUtils.d(TAG, "onUserLogout");
			mBoundTypes = null;
			mBoundTypeNames = null;
			resetCommonProp();
			logoutDone(3);
		}
	}

	/**
	 * Used by the bind and user-center flows; success and logout callbacks are inherited, but
	 * failures are dropped, so an error on these screens never clears the session.
	 */
	private class CenterCallback extends LoginCallback {
		@Override
		public void onFailure(int code, String msg) {
			//ignore
		}
	}

	/**
	 * Rebuilds both arrays from user.boundTypes and publishes them as comma-joined props; for
	 * example, boundTypes {1, 3} gives BOUND_TYPES "2,5" and BOUND_TYPES_NAME "guest,google". An
	 * empty array gives empty strings and makes getAuthType return 0.
	 */
	private void setLoginType(User user) {
		mBoundTypes = new int[user.boundTypes.length];
		mBoundTypeNames = new String[user.boundTypes.length];
		for (int i = 0; i != user.boundTypes.length; i++) {
			mBoundTypes[i] = getUniAuthType(user.boundTypes[i]);
			mBoundTypeNames[i] = getUniAuthTypeName(user.boundTypes[i]);
		}
		// A separator is added only when the builder already holds text, so the joined string has
		// no leading comma.
		StringBuilder sb = new StringBuilder();
		for (int type : mBoundTypes) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(type);
		}
		setPropStr("BOUND_TYPES", sb.toString());
		
		sb = new StringBuilder();
		for (String type : mBoundTypeNames) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(type);
		}
		setPropStr("BOUND_TYPES_NAME", sb.toString());
    }

	/**
	 * Linear search over mBoundTypeNames using an exact, case-sensitive match.
	 */
	private boolean hasAuthTypeName(String authName) {
		boolean res = false;
		if (mBoundTypeNames != null) {
            for (String name : mBoundTypeNames) {
				if (name.equals(authName)) {
                    res = true;
                    break;
                }
            }
        }
		return res;
	}

    /**
     * Maps a raw bound-type code from User to the name used by getAuthTypeName and isBinded;
     * unlisted codes, such as 2, give "unlogin".
     */
    private String getUniAuthTypeName(int authType) {

		String res;
		switch (authType) {
			case 1:
				res = "guest";
				break;

			case 3:
				res = "google";
				break;

			case 4:
				res = "facebook";
				break;
			case 5:
				res = "twitter";
				break;
			case 6:
				res="dmm";
				break;
			case 7:
				res = "steam";
				break;
			default:
				res = "unlogin";
				break;
		}

		return res;
	}

    /**
     * Maps the same raw codes to the numbers exposed by getAuthType; for example, 1 gives 2 and 3
     * gives 5, while unlisted codes give 0.
     */
    private int getUniAuthType(int authType) {
		int result;
        switch (authType) {
			case 1:
				result = 2;
				break;

			case 3:
				result = 5;
				break;

			case 4:
				result = 4;
				break;

			case 5:
				result = 14;
                break;

			case 6:
				result = 15;
				break;
			case 7:
				result = 16;
				break;
			default:
				result = 0;
				break;
		}

		return result;
	}

	/**
	 * Sent to both the google and facebook_sdk children when present. queryRank below asks only
	 * facebook_sdk, and the display, achievement, event and quest calls go only to google. Calls
	 * for an absent child do nothing.
	 */
	@Override
	public void updateRank(String leaderBoardId, double score) {
		if (loginSdkInstMap.containsKey(GOOGLE)) {
			loginSdkInstMap.get(GOOGLE).updateRank(leaderBoardId, score);
		}

		if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
			loginSdkInstMap.get(FACEBOOK_SDK).updateRank(leaderBoardId, score);
		}
	}

	@Override
	public void queryRank(QueryRankInfo rankInfo) {
		if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
			loginSdkInstMap.get(FACEBOOK_SDK).queryRank(rankInfo);
		}
	}

	@Override
	public void displayLeaderboard(String leaderBoardKey) {
		if (loginSdkInstMap.containsKey(GOOGLE)) {
			loginSdkInstMap.get(GOOGLE).displayLeaderboard(leaderBoardKey);
		}
	}

	@Override
	public void displayAchievement() {
		if (loginSdkInstMap.containsKey(GOOGLE)) {
			loginSdkInstMap.get(GOOGLE).displayAchievement();
		}
	}

	@Override
	public void updateAchievement(String achieveKey, int step) {
		if (loginSdkInstMap.containsKey(GOOGLE)) {
			loginSdkInstMap.get(GOOGLE).updateAchievement(achieveKey, step);
		}
	}

	@Override
	public void updateEvent(String eventKey, int increment) {
		if (loginSdkInstMap.containsKey(GOOGLE)) {
			loginSdkInstMap.get(GOOGLE).updateEvent(eventKey, increment);
		}
	}

	@Override
	public void displayQuests(int[] status) {
		if (loginSdkInstMap.containsKey(GOOGLE)) {
			loginSdkInstMap.get(GOOGLE).displayQuests(status);
		}
	}

	/**
	 * Friend queries go only to facebook_sdk; when that child is absent, nothing is called and no
	 * result is reported.
	 */
	@Override
	public void queryFriendList() {
		if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
			loginSdkInstMap.get(FACEBOOK_SDK).queryFriendList();
		}
	}

	@Override
	public void queryFriendListInGame() {
		if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
			loginSdkInstMap.get(FACEBOOK_SDK).queryFriendListInGame();
		}
	}

	@Override
	public void queryAvailablesInvitees() {
		if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
			loginSdkInstMap.get(FACEBOOK_SDK).queryAvailablesInvitees();
		}
	}

	//for GP
	private void resetQuerySkuCallback() {
		//通过反射包装google_play的querySkuDetailsListener，以便补全缓存中的支付记录
		UniSdkUtils.d(TAG, "resetQuerySkuCallback: map=" + sdkInstMap);
		// Replaces the private querySkuDetailsListener field on the google_play child with a
		// wrapper that still forwards to the listener the field held. The lookup uses
		// SdkBase.class because the field is declared there, not on the child's own class.
		// Reflection errors are printed, and the child's listener stays unchanged because the set
		// comes last.
		if (sdkInstMap.containsKey(GOOGLE_PLAY)) {
			queryRewrite = true;
			UniSdkUtils.d(TAG, "to resetQuerySkuCallback");
			final SdkBase googleInst = sdkInstMap.get(GOOGLE_PLAY);

			try {
				Field f = SdkBase.class.getDeclaredField("querySkuDetailsListener");
				f.setAccessible(true);
				final OnQuerySkuDetailsListener originalL = (OnQuerySkuDetailsListener) f.get(googleInst);

				OnQuerySkuDetailsListener l = new OnQuerySkuDetailsListener() {
					@Override
					public void querySkuDetailsFinished(List<SkuDetailsInfo> list) {
						UniSdkUtils.d(TAG, "querySkuDetailsFinished: " + list);

						UniSdkUtils.d(TAG, "orderCheckDone-mCachedSkuDetails: " + mCachedSkuDetails);
						UniSdkUtils.d(TAG, "orderCheckDone-mCachedSet: " + mCachedSet);
						// Each product id is cached once, from its first result, and only a newly
						// cached id triggers uploads of the pending receipts for it. A null or
						// empty list is only forwarded to the original listener.
						if (null != list && !list.isEmpty()) {
							for (SkuDetailsInfo sdi : list) {
								if (!mCachedSkuDetails.containsKey(sdi.getProductId())) {
									mCachedSkuDetails.put(sdi.getProductId(), sdi);
									uploadRecordById(sdi.getProductId());
								}
							}
						}

						if (null != originalL) {
							originalL.querySkuDetailsFinished(list);
						}
					}
				};
				f.set(googleInst, l);

				UniSdkUtils.d(TAG, "resetQuerySkuCallback set field done");
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	private void resetOrderCallback() {
		//通过反射包装google_play的orderListener，以便上报支付记录
		UniSdkUtils.d(TAG, "resetOrderCallback: map=" + sdkInstMap);
		// Same reflection pattern, applied to the orderListener field of the google_play child.
		if (sdkInstMap.containsKey(GOOGLE_PLAY)) {
			UniSdkUtils.d(TAG, "to resetOrderCallback");
			final SdkBase googleInst = sdkInstMap.get(GOOGLE_PLAY);

			try {
				Field f = SdkBase.class.getDeclaredField("orderListener");
				f.setAccessible(true);
				final OnOrderCheckListener originalL = (OnOrderCheckListener) f.get(googleInst);

				OnOrderCheckListener l = new OnOrderCheckListener() {
					@Override
					public void orderCheckDone(OrderInfo oi) {
						UniSdkUtils.d(TAG, "orderCheckDone: " + OrderInfo.obj2Json(oi));
						UniSdkUtils.d(TAG, "orderCheckDone-mCachedSkuDetails: " + mCachedSkuDetails);
						UniSdkUtils.d(TAG, "orderCheckDone-mCachedSet: " + mCachedSet);
						// Only orders with status 2 produce a receipt; every result, whatever its
						// status, still reaches the original listener afterwards.
						if (2 == oi.getOrderStatus()) {
							PayRecord record = PayRecord.newObj(oi, googleInst, SdkNeteaseGlobal.this);
							// With cached details, the receipt is filled and uploaded at once;
							// otherwise it waits in mCachedSet while a SKU query for its product
							// id is started.
							if (mCachedSkuDetails.containsKey(record.productId)) {
								//直接填充并上报
								SkuDetailsInfo sdi = mCachedSkuDetails.get(record.productId);
								record.price = sdi.getPrice();
								record.currencyCode = sdi.getPriceCurrencyCode();
								record.productTitle = sdi.getTitle();
								uploadRecord(record);
							} else {
								//缓存记录，查询商品详情后再上报
								mCachedSet.add(record);
								List<String> list = new LinkedList<>();
								list.add(record.productId);

								// The query wrapper must be in place before querySkuDetails runs;
								// otherwise the result would skip the cache and this pending
								// receipt would not be uploaded by the query.
								if (!queryRewrite) {
									resetQuerySkuCallback();
								}

								googleInst.querySkuDetails("inapp", list);
							}
						}

						if (null != originalL) {
							originalL.orderCheckDone(oi);
						}
					}

					// Consume results are passed through unchanged.
					@Override
					public void orderConsumeDone(OrderInfo oi) {
						if (null != originalL) {
							originalL.orderConsumeDone(oi);
						}
					}
				};
				f.set(googleInst, l);

				UniSdkUtils.d(TAG, "resetOrderCallback set field done");
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uploads and removes every pending receipt for the given product id, filling price, currency
	 * and title from the cache entry the caller has just stored. Removal goes through the
	 * iterator, so the set can shrink during the loop without a ConcurrentModificationException.
	 */
	private void uploadRecordById(String pid) {
		Iterator<PayRecord> itr = mCachedSet.iterator();
		PayRecord rec;

		while (itr.hasNext()) {
			rec = itr.next();
			if (rec.productId.equals(pid)) {
				SkuDetailsInfo sdi = mCachedSkuDetails.get(rec.productId);
				rec.price = sdi.getPrice();
				rec.currencyCode = sdi.getPriceCurrencyCode();
				rec.productTitle = sdi.getTitle();
				uploadRecord(rec);

				itr.remove();
			}
		}
	}

	/**
	 * Sends the receipt map under the current login uid.
	 */
	private void uploadRecord(PayRecord record) {
		UniSdkUtils.d(TAG, "uploadRecord:" + record);
		mSdkInstance.setReceiptInfo(getLoginUid(), record.get());
	}

	/**
	 * Describes one purchase receipt built from a google_play order; newObj leaves price and
	 * currency null, and they are filled from SKU details before upload.
	 */
	final static class PayRecord {
		String orderId;
		String productId;
		String productTitle;
		String price;
		String currencyCode;
		String purchaseTime;
		String roleId;

		/**
		 * Prefers the product id mapped under the pay channel's own channel name in the order's
		 * sdk pid map, and falls back to the generic product id when that entry is missing or
		 * empty. Purchase time is the current time in milliseconds when the record is built, and
		 * the role id comes from the main channel's USERINFO_UID prop.
		 */
		static PayRecord newObj(OrderInfo oi, SdkBase payChannel, SdkBase mainChannel) {
			PayRecord record = new PayRecord();
			record.orderId = oi.getOrderId();
			String id = oi.getSdkPids().get(payChannel.getChannel());
			if (TextUtils.isEmpty(id)) {
				id = oi.getProductId();
			}
			record.productId = id;
			record.productTitle = oi.getProductName();
			record.purchaseTime = String.valueOf(System.currentTimeMillis());

			record.roleId = mainChannel.getPropStr("USERINFO_UID");
			return record;
		}

		/**
		 * Builds the map passed to setReceiptInfo; product_name holds the SKU title once details
		 * are filled, replacing the order's product name set by newObj.
		 */
		private HashMap<String, String> get() {
			HashMap<String, String> ret = new HashMap<>();
			ret.put("role_id", roleId);
			ret.put("product_id", productId);
			ret.put("order_id", orderId);
			ret.put("product_name", productTitle);
			ret.put("price", price);
			ret.put("currency", currencyCode);
			ret.put("purchase_time", purchaseTime);

			return ret;
		}

		@Override
		public String toString() {
			return "PayRecord{" +
					"orderId='" + orderId + '\'' +
					", productId='" + productId + '\'' +
					", productTitle='" + productTitle + '\'' +
					", purchaseTime='" + purchaseTime + '\'' +
					", roleId='" + roleId + '\'' +
					", price='" + price + '\'' +
					", currencyCode='" + currencyCode + '\'' +
					'}';
		}
	}
}

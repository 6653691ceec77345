/*
 * Fetches a protocol configuration as JSON, keeps its localized dialog texts and full protocol
 * text on the device, and records which uid confirmed which protocol version. refreshProtocol
 * reads the configured or default URL and sets protocolId from VersionId.Id. It fills i18n from
 * the response or the cache. When the server version is newer, it downloads the text through
 * fetchProtocolText, writes it to the buildProtocolPath file and stores the version under
 * "protocol_<protocolId>". The other methods read that stored version for the current protocolId,
 * so their results depend on the last refresh, and every public method synchronizes on the
 * instance.
 */
package com.netease.ntunisdk.base.protocol.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.FileUtil;
import com.netease.ntunisdk.base.utils.NetUtil;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolProvider {
	
	/**
	 * 默认情况下，服务器下发的国际化文案
	 */
	private I18nText i18n;

	/**
	 * 当服务器返回的国际化文案为空，则采用上次刷新成功的缓存
	 */
	private SharedPreferences preferences;
	private Context context;
	
	/**
	 * 协议id
	 */
	private int protocolId;
	
	/**
	 * One preferences file holds the cached text sets, the per-protocol versions and the per-uid
	 * confirmations, and each uid is used directly as a key.
	 */
	public ProtocolProvider(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences("UniSDK_protocol_new", Context.MODE_PRIVATE);
	}
	
	/**
	 * 刷新协议内容
	 */
	public final synchronized void refreshProtocol() {
		// Reset before any network work, so a refresh that returns before reassigning them leaves
		// getI18n returning null and the version-keyed methods reading protocol 0, not values from
		// an earlier call.
		this.i18n = null;
		this.protocolId = 0;
		
		String requestUrl = SdkMgr.getInst().getPropStr("COMPACT_URL");
		// A missing, empty or whitespace-only property falls back to the built-in default URL.
		if (requestUrl == null || TextUtils.isEmpty(requestUrl.trim())) {
			requestUrl = "https://unisdk.update.netease.com/html/latest_default.json";
		}
		UniSdkUtils.i("UniSDK-protocol-provider", "latest protocol requestUrl = " + requestUrl);
		
		//从服务器获取json格式的协议配置信息
		String result = NetUtil.doGet(requestUrl);
		UniSdkUtils.i("UniSDK-protocol-provider", "latest protocol result = " + result);
		if (TextUtils.isEmpty(result)) {
			return;
		}
		//解析json格式的协议配置信息
		JSONObject jsonResult = null;
		try {
			jsonResult = new JSONObject(result);
		} catch (JSONException e) {
			UniSdkUtils.e("UniSDK-protocol-provider", "jsonException >> "+e.getMessage());
			return;
		}
		
		JSONObject versionObject = jsonResult.optJSONObject("VersionId");
		if (versionObject == null) {
			return;
		}
		//协议id
		this.protocolId = versionObject.optInt("Id");
		UniSdkUtils.i("UniSDK-protocol-provider", "get protocolId = " + protocolId);
		// A zero or negative id ends the refresh with i18n still null and no version stored.
		if(this.protocolId <= 0){
			return ;
		}
		
		//服务器下发的国际化文案
		JSONObject i18nObject = jsonResult.optJSONObject("i18n");
		if (i18nObject != null) {
			I18nText i18nText = new I18nText();
			i18nText.title = i18nObject.optString("unisdk_protocol_title");
			i18nText.confirm = i18nObject.optString("unisdk_protocol_confirm");
			i18nText.accept = i18nObject.optString("unisdk_protocol_accept");
			i18nText.reject = i18nObject.optString("unisdk_protocol_reject");
			// 直接覆盖sharedPreferences的国际化文案缓存
			SharedPreferences.Editor editor = preferences.edit();
			// Keys carry the protocolId, so each protocol keeps its own cached text set. Only a
			// complete set is committed, so an incomplete one leaves the cache for the fallback below.
			editor.putString("title" + protocolId, i18nText.title);
			editor.putString("confirm" + protocolId, i18nText.confirm);
			editor.putString("accept" + protocolId, i18nText.accept);
			editor.putString("reject" + protocolId, i18nText.reject);
			
			if (i18nText.isIncomplete()) {
				i18nText = null;
			} else {
				editor.commit();
				UniSdkUtils.i("UniSDK-protocol-provider", "I18nObjectFromJson : " + i18nText.toString());
			}
			// This is null after an incomplete server set, which sends control into the cache
			// lookup below.
			this.i18n = i18nText;
		}
		
		//获取协议本地缓存的国际化文案
		if (i18n == null) {
			I18nText i18nText = new I18nText();
			i18nText.title = preferences.getString("title" + protocolId, null);
			i18nText.confirm = preferences.getString("confirm" + protocolId, null);
			i18nText.accept = preferences.getString("accept" + protocolId, null);
			i18nText.reject = preferences.getString("reject" + protocolId, null);
			if (i18nText.isIncomplete()) {
				i18nText = null;
			} else {
				UniSdkUtils.i("UniSDK-protocol-provider", "I18nObjectFromPreferences : " + i18nText.toString());
			}
			this.i18n = i18nText;
		}
		
		//从服务器获取最新的版本号
		int version = jsonResult.optInt("Id");
		UniSdkUtils.i("UniSDK-protocol-provider", "get version = " + version);
		
		//获取本地版本号,如果本地版本号大于等于从服务器获取的版本号,则不需要更新本地协议
		int localVersion = this.preferences.getInt("protocol_" + this.protocolId, 0);
		UniSdkUtils.i("UniSDK-protocol-provider", "localVersion = " + localVersion);
		// Example: stored 5 and server 5 skips the download, and server 6 downloads; a stored 0
		// always downloads, even when the server reports 0.
		boolean needUpdateProtocol = localVersion <= 0 || version > localVersion ? true : false;
		UniSdkUtils.i("UniSDK-protocol-provider", "needUpdateProtocol = " + needUpdateProtocol);
		if (needUpdateProtocol) {
			//从服务器端获取最新版本的协议内容
			String latestProtocolText = fetchProtocolText(jsonResult);
			UniSdkUtils.i("UniSDK-protocol-provider", "latest protocol text = " + latestProtocolText);
			// Returning here keeps the stored version, so getProtocolText keeps reading the
			// previously saved file or the default asset.
			if (TextUtils.isEmpty(latestProtocolText)) {
				UniSdkUtils.e("UniSDK-protocol-provider", "down ProtocolText error");
				return; 
			}
			
			// 将最新的协议存储到本地
			String latestProtocolPath = buildProtocolPath(version);
			UniSdkUtils.i("UniSDK-protocol-provider", "latest protocol path = " + latestProtocolPath);
			boolean isSaved = FileUtil.writeFile(latestProtocolPath, latestProtocolText, false);
			// The version key moves only after the write succeeds, so the path getProtocolText
			// builds from it names a file that was saved.
			if (isSaved) {
				UniSdkUtils.i("UniSDK-protocol-provider", "save protocol info");
				//将最新的协议版本写入preference中
				SharedPreferences.Editor editor = this.preferences.edit();
				editor.putInt("protocol_" + protocolId, version);
				editor.commit();
			} else {
				UniSdkUtils.e("UniSDK-protocol-provider", "save ProtocolText error");
			}
		}

	
	}
	
	/**
	 * 从服务器端获取最新版本的协议内容
	 * 1、失败的情况 (1)json中获取url为空(2)文本内容为空(3)获取的文本内容md5不匹配
	 */
	private static String fetchProtocolText(final JSONObject jsonObject) {
		String url = jsonObject.optString("FullTextBase64HttpsUrl");
		// The Base64 route requires a Hash and checks it, but the plain FullTextHttpsUrl route
		// below returns the body unchecked.
		if(!TextUtils.isEmpty(url)){
			String md5 = jsonObject.optString("Hash");
			if (TextUtils.isEmpty(md5)) {
				return null;
			}
			String text = NetUtil.doGet(url);
			if (TextUtils.isEmpty(text)) {
				return null;
			}
			String textAfterBase64Decode = null;
			try {
				textAfterBase64Decode = new String(Base64.decode(text, Base64.DEFAULT),"UTF-8");
			} catch (Exception e) {
				return null;
			}
			String fileTextMd5 = md5Hex(textAfterBase64Decode);
			// Case is ignored, so an uppercase Hash matches the lowercase output of md5Hex; a
			// failed digest gives "", which cannot match the non-empty Hash.
			return md5.equalsIgnoreCase(fileTextMd5) ? textAfterBase64Decode : null;
		}else{
			String http_url = jsonObject.optString("FullTextHttpsUrl");
			return TextUtils.isEmpty(http_url) ? null : NetUtil.doGet(http_url);
		}
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset, or "" if the digest cannot be created.
	 */
	private static String md5Hex(String txt) {
	    MessageDigest messageDigest;
	    try {
	        messageDigest = MessageDigest.getInstance("MD5");
	        messageDigest.update(txt.getBytes());
	        byte[] byteArray = messageDigest.digest();
	        char[] md5Chars = new char[byteArray.length * 2];
	        String hexCode = "0123456789abcdef";
	        char[] hexChars = hexCode.toCharArray();
	        for (int i = 0; i < byteArray.length; i++) {
	            // Masking maps each byte to 0 to 255; for example, byte -1 gives j 255 and the
	            // pair "ff", and byte 10 gives "0a".
	            int j = byteArray[i] & 0xff;
	            md5Chars[i * 2] = hexChars[j >>> 4];
	            md5Chars[i * 2 + 1] = hexChars[j & 0xf];
	        }
	        return new String(md5Chars);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return "";
	}

	/**
	 * A new confirmation is needed unless the uid's record equals "<protocolId>-<stored version>".
	 * For example, with stored version 5, a record of "802-4" returns true and "802-5" returns
	 * false; no record returns true.
	 */
	public final synchronized boolean isConfirmRequired(String uid) {
		String uInfo = preferences.getString(uid, null);
		if (uInfo != null) {
			UniSdkUtils.i("UniSDK-protocol-provider", "checkProtocolByUid >> uInfo = " + uInfo);
			int version = preferences.getInt("protocol_" + protocolId, 0);
			return !uInfo.equals(protocolId + "-" + version);
		}
		return true;
	}


	/**
	 * Records the current protocol and stored version for this uid; apply writes to disk
	 * asynchronously, but later reads in this process see the value at once.
	 */
	public final synchronized void saveConfirmByUid(String uid) {
		final int version = this.preferences.getInt("protocol_" + protocolId, 0);
		String uInfo = protocolId + "-" + version;
		UniSdkUtils.i("UniSDK-protocol-provider", String.format("saveConfirmByUid : [%s,%s]", uid, uInfo));
		preferences.edit().putString(uid, uInfo).apply();
	}
	
	/**
	 * Falls back to the bundled asset when no file exists for the stored version, for example
	 * before any download, when that version is 0.
	 */
	public final synchronized String getProtocolText() {
		int version = this.preferences.getInt("protocol_" + protocolId, 0);
		String path = buildProtocolPath(version);
		UniSdkUtils.i("UniSDK-protocol-provider","getProtocolText ,path = " + path);
		String content;
		File file = new File(path);
		if (file.exists()) {
			content = FileUtil.readFile(path,"UTF-8");
		} else {
			UniSdkUtils.i("UniSDK-protocol-provider", "read default");
			content = FileUtil.readAssetsFileAsString(context, ProtocolGlobalManager.getDefaultProtocolTextFileName());
		}
		return content;
	}
	
	/**
	 * Uses the current protocolId field, so refreshProtocol calls it only after protocolId is set;
	 * for example, protocol 7 and version 3 give "<files dir>/unisdk_protocol_7_3".
	 */
	private String buildProtocolPath(int version) {
		StringBuilder builder = new StringBuilder();
		builder.append(context.getFilesDir().getAbsolutePath()).append(File.separator);
		// 文件名称，例如：unisdk_protocol_802_5
		builder.append("unisdk_protocol_").append(protocolId).append("_").append(version);
		return builder.toString();
	}

	/**
	 * 获取国际化i18n文本
	 */
	public final synchronized I18nText getI18n() {
		// Null until a refresh finds a complete set in the response or the cache.
		return i18n;
	}
}

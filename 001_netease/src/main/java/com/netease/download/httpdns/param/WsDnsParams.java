/*
 * HTTP DNS source whose server address comes from a list fetched at run time. The first change
 * call sends a GET to a fixed URL. It appends each returned edge address to a static cache and to
 * the task params for that fileId. Later change calls drop the head of the cache, and getIpAddr
 * returns that head, or the fixed URL when the cache is empty. Responses are Base64-encoded JSON,
 * parsed into one array per domain.
 */
package com.netease.download.httpdns.param;

import android.text.TextUtils;
import android.util.Base64;

import com.netease.download.handler.Dispatcher;
import com.netease.download.network.NetUtil;
import com.netease.download.network.NetworkDealer;
import com.netease.download.util.LogUtil;
import com.netease.ntunisdk.base.ReplacebyPatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WsDnsParams implements DnsParams{

	private static final String TAG = "WsDnsParams";
	/**
	 * Static, so all instances share it: change fills and consumes it from the head, and
	 * getWsIpCache hands out this same list.
	 */
	private static List<String> sWsIpCache = new LinkedList<String>();
	private static List<String> sWsHttpDnsIpCache = new LinkedList<String>();
	/**
	 * Static and set by the first change call, so only the first call across all instances and
	 * file ids fetches the list.
	 */
	private static boolean sDidChange = false; 
	private static boolean sIsReqDomain = true;

	public static boolean isReqDomain(){
		return sIsReqDomain;
	}

	public static List<String> getWsIpCache(){
		return sWsIpCache;
	}

	public static void setIsReqDomain(boolean isReqDomain){
		sIsReqDomain = isReqDomain;
	}

	@Override
	public String getIpAddr() {
		// Falls back to the fixed URL when the cache is empty, both before the first fetch and
		// after change has removed every entry.
		return sWsIpCache.isEmpty() ? "https://update-cdn.example/httpdns.mbdl" : sWsIpCache.get(0);
	}

	@Override
	public String getParamDomain() {
		return "ws_domain";
	}

	@Override
	public String getParamClip() {
		return "ws_cli_IP";
	}

	private String getWsIpAddr(String fileId, String url){
		return getWsIpAddrOpr(fileId, url);

	}

	private String getWsIpAddrOpr(final String fileId, final String url){
		LogUtil.stepLog("访问示例服务器，获取所有项目共用配置");
		StringBuilder urlBuilder = new StringBuilder(url);

		NetworkDealer<String> dealer = new NetworkDealer<String>(){

			@Override
			public void processHeader(Map<String, List<String>> pHeader,
					int pCode, String resUrl) {
			}

			@Override
			public String processContent(InputStream pInputStream)
					throws Exception {
				InputStreamReader isr = new InputStreamReader(pInputStream,"utf-8");
				BufferedReader br = new BufferedReader(isr);
				StringBuilder strBuilder = new StringBuilder();
				String buff = null;
				while((buff = br.readLine()) != null){
					strBuilder.append(buff);
				}
				String resp =  strBuilder.toString();
				LogUtil.d(TAG, "resp= " + resp);
				resp = TextUtils.isEmpty(resp) ? null : resp;
				if(null != resp){
					// response is "<prefix>:ip1,ip2,..."
					String[] ips = resp.substring(resp.indexOf(":")+1).split(",");
					for(String ip : ips){
						// An entry equal to the fallback URL is skipped. Every other entry is
						// appended both to the static cache and to the params registered under
						// fileId, so fileId must already be in Dispatcher's map.
						if(!"https://update-cdn.example/httpdns.mbdl".equals(ip)){
							sWsIpCache.add(ip);
							Dispatcher.getTaskParamsMap().get(fileId).addHttpdnsEdgeIp(ip);
						}
					}
				}
				return resp;
			}
		};
		Map<String, String> httpHeaderMap = new HashMap<String, String>();
		httpHeaderMap.put("Host", "update-cdn.example");
		String result = null;
		try {
			// An IOException is logged and null is returned, leaving the cache as it was; if it
			// was empty, getIpAddr keeps returning the fallback URL.
			result = NetUtil.doSimpleHttpReq(urlBuilder.toString(), null, "GET", httpHeaderMap, dealer);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	@Override
	public List<String[]> getResultIpsFromRespBufferedReader(BufferedReader br) {
		StringBuffer strBuilder = new StringBuffer();
		List<String[]> ips = new ArrayList<String[]>();
		try {
			String buff = null;
			while((buff = br.readLine()) != null){
				strBuilder.append(buff);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The whole body is Base64 text, and the decoded bytes become a string in the platform
		// charset.
		String resp = new String(Base64.decode(strBuilder.toString().getBytes(), Base64.DEFAULT));
		try {
			JSONObject jsonObject = new JSONObject(resp);
			JSONObject ipsObject = jsonObject.getJSONObject("httpdns");

			if(ipsObject != null){
				Iterator<String> iterator = ipsObject.keys();
				while (iterator.hasNext()) {
					String domain = iterator.next();
					JSONArray ipArray = ipsObject.getJSONArray(domain);
					// first element is the domain, followed by its ips
					String[] ipa = new String[ipArray.length()+1];
					ipa[0] = domain;
					for(int i = 1; i < ipa.length; i++){
						ipa[i] = ipArray.getString(i-1);
					}
					ips.add(ipa);
				}

			}
		} catch (JSONException e) {
			// A JSON error is logged, and arrays built before it are still returned.
			e.printStackTrace();
		}
		// An empty result becomes null, the same as in NtDnsParams.
		ips = (ips == null || ips.isEmpty()) ? null : ips;
		return ips;
	}

	@Override
	public void change(String fileId) {
		LogUtil.i(TAG, "sDidChange=" + sDidChange);
		// Later calls drop the head entry, so getIpAddr moves to the next address; an empty cache
		// is left alone.
		if(sDidChange){
			if(!sWsIpCache.isEmpty()){
				sWsIpCache.remove(0);
			}
		}else{
			getWsIpAddr(fileId, "https://update-cdn.example/httpdns.mbdl");

		}
		// Set even when the first fetch failed, so later calls only drop entries and never fetch
		// again.
		sDidChange = true;
	}
	
	private void supportPatch(){
		LogUtil.v("patch", ReplacebyPatch.class.toString());
	}
}

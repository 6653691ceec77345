/*
 * HTTP DNS source at a fixed address. getIpAddr and both parameter names return constants, and
 * change does nothing, so every call yields the same server. The parser turns a plain-text body
 * into one string array per group.
 */
package com.netease.download.httpdns.param;

import android.text.TextUtils;

import com.netease.download.util.LogUtil;
import com.netease.ntunisdk.base.ReplacebyPatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NtDnsParams implements DnsParams{

	private static final String TAG = "NtDnsParams";
	private static boolean sDidChange = false; 

	@Override
	public String getIpAddr() {
		return "203.0.113.10";
	}

	@Override
	public String getParamDomain() {
		return "domain";
	}

	@Override
	public String getParamClip() {
		return "cli_IP";
	}

	@Override
	public List<String[]> getResultIpsFromRespBufferedReader(BufferedReader br) {

		// Lines are joined with no separator, so a line break inside the body vanishes; after a
		// read error, whatever was read so far is still parsed.
		StringBuilder strBuilder = new StringBuilder();
		String buff = null;
		try {
			while((buff = br.readLine()) != null){
				strBuilder.append(buff);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String resp =  strBuilder.toString();
		LogUtil.d(TAG, "resp= " + resp);

		// Stays null for an empty body, so callers get null rather than an empty list.
		List<String[]> ips = null;
		if(!TextUtils.isEmpty(resp)){
			ips = new ArrayList<String[]>();
			String[] ipGroups = resp.split("</br>");
			for(String ipGroup : ipGroups){
				String[] ipa = ipGroup.split(",|:");
				ips.add(ipa);
			}
			LogUtil.d(TAG, "ips= " + ips);
			ips = ips.isEmpty() ? null : ips;
		}
		return ips;
	}

	@Override
	public void change(String fileId) {

	}
	
	private void supportPatch(){
		LogUtil.v("patch", ReplacebyPatch.class.toString());
	}
}

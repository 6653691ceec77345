/*
 * Fetches the download configuration for one task, using the fixed pattern URL for "patch" targets
 * and the target URL otherwise. When an IP is given, the host in the URL is swapped for that IP
 * and a Host header is added. The GET runs through NetUtil with an anonymous NetworkDealer. Its
 * processHeader records response details into the task's Dispatcher entry and posts log messages.
 * Its processContent either saves a "list" file, checks its MD5 and notifies the listener, or
 * parses and caches a ConfigParams. With no result, addresses come from HttpDnsCore and
 * downloadConfig calls itself once per address until one succeeds or the cache stops.
 */
package com.netease.download.config;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.netease.download.downloader.DownloadParams;
import com.netease.download.handler.Dispatcher;
import com.netease.download.httpdns.DnsCache;
import com.netease.download.httpdns.HttpDnsCore;
import com.netease.download.log.LogRecordThread;
import com.netease.download.network.NetUtil;
import com.netease.download.network.NetworkDealer;
import com.netease.download.util.HashUtil;
import com.netease.download.util.LogUtil;
import com.netease.download.util.StrUtil;
import com.netease.ntunisdk.base.ReplacebyPatch;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DownloadConfigCore {

    private static final String TAG = "DownloadConfigCore";

    /**
     * Downloads the config file, falling back to lvsip addresses when the request fails.
     *
     * @param projectId
     * @param pIpAddr
     * @return
     */
    public static ConfigParams downloadConfig(String projectId, String pIpAddr, final Context context, final DownloadParams pParams) {
        // An empty pIpAddr means a request by domain; a non-empty one is a retry against a
        // resolved address made from the fallback loop below.
        LogUtil.stepLog("下载配置文件");
        String configUrl;
        LogUtil.i(TAG, "targetType=" + pParams.getDownloadTargetType());
        if ("patch".equals(pParams.getDownloadTargetType())) {
            configUrl = String.format("https://mbdl.update.example/%s.mbdl", projectId);
        } else {
            configUrl = pParams.getTargetUrl();
        }

        // The domain is taken before any IP substitution, so the Host header and the DNS lookups
        // both use the original name.
        final String domain = StrUtil.getDomainFromUrl(configUrl);
        Map<String, String> header = null;

        if (!TextUtils.isEmpty(pIpAddr)) {
            LogUtil.i(TAG, "ipAddr=" + pIpAddr);
            // The request goes straight to the IP, and the Host header carries the domain so the
            // server still receives the original host name.
            configUrl = StrUtil.replaceDomainWithIpAddr(configUrl, pIpAddr, "/");
            header = new HashMap<String, String>();
            header.put("Host", domain);
        }
        LogUtil.i(TAG, "configUrl=" + configUrl + ", domain=" + domain);

        NetworkDealer<ConfigParams> dealer = new NetworkDealer<ConfigParams>() {

            @Override
            public void processHeader(Map<String, List<String>> pHeader, int pCode, String resUrl) {
                // A cached edge-node unit for this domain marks this response as an lvsip attempt.
                DnsCache.CacheUnit unit = DnsCache.getEdgeNodeCachedUnit(domain);
                boolean lvsip = false;
                if (unit != null) {
                    lvsip = true;
                    int errcode = 2000;
                    String errHost = "";
                    // The code depends on the current address position. With three addresses,
                    // index 0 gives 2000, index 1 gives 2101 with errHost set to pIpAddr, and
                    // index 2, the last one, gives 2201.
                    if (unit.getIndex() == unit.getIpAddrListSize() - 1) {
                        errcode = 2201;
                    } else if (unit.getIndex() > 0 && unit.getIndex() < unit.getIpAddrListSize() - 1) {
                        errcode = 2101;
                        errHost = pIpAddr;
                    }
                    // The task entry for this file id must already exist in the Dispatcher map, or
                    // get returns null and these calls throw.
                    Dispatcher.getTaskParamsMap().get(pParams.getFileId()).setLvsipErrCode(errcode);
                    Dispatcher.getTaskParamsMap().get(pParams.getFileId()).setLvsipErrHost(errHost);
                    Dispatcher.getTaskParamsMap().get(pParams.getFileId()).setLvsipUrl(resUrl);

                    // Message 5 is posted only when the request succeeded or the last address was
                    // used.
                    if (200 == pCode || unit.getIndex() == unit.getIpAddrListSize() - 1) {
                        String[] ipAddrArray = unit.getIpAddrList();
                        StringBuffer ipAddrs = new StringBuffer();
                        for (int i = 0; i < unit.getIndex(); i++) {
                            ipAddrs.append(ipAddrArray[i] + ",");
                        }
                        LogRecordThread.getHandler().sendMessage(Message.obtain(LogRecordThread.getHandler(), 5, pParams.getFileId()));
                    }
                }
                // These fields are set for every response, lvsip or not. Message 4 carries only
                // the file id, so the values are stored in the map before it is posted.
                Dispatcher.getTaskParamsMap().get(pParams.getFileId()).setConfigSerUrl(resUrl);
                Dispatcher.getTaskParamsMap().get(pParams.getFileId()).setUseLvsip(lvsip);
                Dispatcher.getTaskParamsMap().get(pParams.getFileId()).setConfigRetCode(pCode);
                LogRecordThread.getHandler().sendMessage(Message.obtain(LogRecordThread.getHandler(), 4, pParams.getFileId()));

            }

            @Override
            public ConfigParams processContent(InputStream pInputStream) throws Exception {
                // For "list" targets the body is streamed to the file path in 1 KB chunks, and
                // both streams are closed in finally even when a read or write throws.
                if ("list".equals(pParams.getDownloadTargetType())) {

                    ConfigParams configParams;
                    FileOutputStream fileOutStream = new FileOutputStream(pParams.getFilePath());

                    byte[] buffer = new byte[1024];
                    int len = 0;
                    BufferedInputStream fileInputStream = new BufferedInputStream(pInputStream);
                    try {
                        while ((len = fileInputStream.read(buffer)) != -1) {
                            fileOutStream.write(buffer, 0, len);
                        }
                    } finally {
                        fileInputStream.close();
                        fileOutStream.close();
                    }
                    // An empty expected MD5 skips the check. A mismatch returns null, which sends
                    // the caller into the lvsip fallback, and the written file stays on disk.
                    String md5 = HashUtil.calculateHash("MD5", pParams.getFilePath());
                    LogUtil.i(TAG, "列表文件md5=" + md5);
                    String expectedMd5 = pParams.getMd5();
                    if (!TextUtils.isEmpty(expectedMd5) && !expectedMd5.equalsIgnoreCase(md5)) {
                        LogUtil.e(TAG, "列表文件md5不一致, expected=" + expectedMd5 + ", actual=" + md5);
                        return null;
                    }
                    // The empty ConfigParams, which has no CDN list, only serves as a non-null
                    // success marker; the listener gets the result JSON with code 0 before it is
                    // returned.
                    configParams = new ConfigParams();

                    JSONObject data = new JSONObject();
                    data.put("code", 0);
                    data.put("size",pParams.getSize());
                    data.put("filepath",pParams.getFilePath());
                    data.put("filename",pParams.getUrlSuffix());
                    data.put("md5",pParams.getMd5());
                    LogUtil.i(TAG,"data1="  + data);
                    pParams.getListener().onFinish(data);
                    return configParams;
                } else {
                    InputStreamReader inputStreamReader = new InputStreamReader(pInputStream, "utf-8");
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    StringBuilder jsonCache = new StringBuilder();
                    String line = "";
                    ConfigParams configParams = null;
                    // readLine drops line breaks, so the lines are joined with no separator.
                    while ((line = reader.readLine()) != null) {
                        jsonCache.append(line);
                    }
                    String resp = jsonCache.toString();
                    LogUtil.i(TAG, "config file content=" + resp);
                    if (!TextUtils.isEmpty(resp)) {
                        // Whatever was parsed is cached, even a config with no CDN list, and
                        // DnsCache is cleared. An empty body returns null instead, which triggers
                        // the fallback.
                        configParams = new ConfigParams(resp);
                        ConfigParams.putCacheByProjectId(projectId, configParams);
                        DnsCache.clear();
                    }

                    return configParams;
                }
            }
        };

        boolean doLvsIp = false;
        ConfigParams result = null;
        if ("list".equals(pParams.getDownloadTargetType())) {

        }

        //如果没有设置MD5，则直接走lvsip
        if ("Not_MD5_BUT_LVSIP".equals(pParams.getMd5())) {
            LogUtil.i(TAG, "没有设置MD5，直接走lvsip");
            doLvsIp = true;
            pParams.setMd5("");
        } else {
            doLvsIp = false;
        }

        // 不直接走lvsip时，先请求配置
        if (!doLvsIp) {
            try {
                // Any exception is swallowed and leaves result null, which leads into the fallback
                // below.
                result = NetUtil.doSimpleHttpReq(configUrl, null, "GET", header, dealer);
                LogUtil.i(TAG, "result=" + result + "configUrl=" + configUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 未取得配置时，改用lvsip逐个地址重试
        if (result == null) {
            LogUtil.i(TAG, "lvsip, domain=" + domain);
            LogUtil.stepLog("采用lvsip");
            // Only status 0 continues to the address loop; otherwise null is returned.
            int status = HttpDnsCore.reqIpAddrs(pParams.getFileId(), domain);

            if (status == 0) {
                DnsCache.CacheUnit dnsCache = DnsCache.getEdgeNodeCachedUnit(domain);
                LogUtil.i(TAG, "lvsip dnsCache=" + dnsCache.toString());
                // While no result exists and the unit is not stopped, changeIpAddr runs first and
                // then a recursive attempt uses getTopIpAddr. The address therefore advances
                // before every attempt, the first one included, and a failing recursive call can
                // itself enter this fallback.
                for (; result == null && !dnsCache.isStop(); result = downloadConfig(projectId, dnsCache.getTopIpAddr(), context, pParams)) {
                    dnsCache.changeIpAddr();
                }
            }
        }

        return result;
    }

    private void supportPatch() {
        LogUtil.v("patch", ReplacebyPatch.class.toString());
    }
}

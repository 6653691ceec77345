/*
 * Resolves download domains to IP addresses through HTTP-based DNS servers and stores the results
 * in DnsCache. reqIpAddrs is the entry point: outside the East-8 time zone it returns -6, for
 * domains containing "gdl" or "gph" it queries a DNS server with retries, and for any other domain
 * it seeds the cache with the preset list Const.REQ_IPS_FOR_WS without any network call.
 * reqTargetHttpdnsIp and reqCdnTargetIp need an edge unit already cached for the domain (they
 * return -1 otherwise), send their request to that unit's top IP with a fixed Host header, and
 * store the IPs they parse. Every response callback reads and writes the Dispatcher task params
 * for fileId, so that entry must exist before any request is made. The local IP held in
 * sLocalIpAddress is added to queries when present; initialize fills it and removeLocalIpAddrCache
 * clears it.
 */
package com.netease.download.httpdns;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.netease.download.Const;
import com.netease.download.handler.Dispatcher;
import com.netease.download.httpdns.param.DnsParams;
import com.netease.download.httpdns.param.NtDnsParams;
import com.netease.download.httpdns.param.WsDnsParams;
import com.netease.download.log.LogRecordThread;
import com.netease.download.network.NetUtil;
import com.netease.download.network.NetworkDealer;
import com.netease.download.util.LogUtil;
import com.netease.download.util.StrUtil;
import com.netease.download.util.TimeZoneUtil;
import com.netease.ntunisdk.base.ReplacebyPatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request methods are static synchronized, so they lock on the class and only one of them runs
 * at a time, which also serialises the shared cache updates they make.
 */
public class HttpDnsCore {
    private static final String TAG = "HttpDnsCore";
    /**
     * One shared instance per server type is reused by every call, so any state that change()
     * keeps on it carries over to later requests and other domains.
     */
    private static final DnsParams NT_DNS_PARAMS = new NtDnsParams();
    private static final DnsParams WS_DNS_PARAMS = new WsDnsParams();

    // 本机Ip地址缓存，作为请求参数携带
    public static String sLocalIpAddress;

    /**
     * Fetches the local IP only when none is cached, so repeat calls are cheap; after
     * removeLocalIpAddrCache the next call looks it up again.
     */
    public static void initialize(Context pCtx) {
        if (TextUtils.isEmpty(sLocalIpAddress)) {
            sLocalIpAddress = NetUtil.getLocalIpAddress(pCtx);
        }
    }

    public static void removeLocalIpAddrCache() {
        HttpDnsCore.sLocalIpAddress = null;
    }

    /**
     * Matching is by plain substring: "gdl", "gph" or "ws" anywhere in the string picks the WS
     * parameters, and everything else gets the NT ones. A domain containing "news" therefore also
     * picks WS, and a null domain throws.
     */
    private static DnsParams getDnsParam(String pDomain) {
        return (pDomain.contains("gdl") || pDomain.contains("gph") || pDomain.contains("ws")) ? WS_DNS_PARAMS : NT_DNS_PARAMS;
    }
    /**
     * 请求该版本中边缘节点可使用的Ip地址，放入缓存
     *
     * @return 返回状态值为0时，证明值可以正常使用
     */
    public synchronized static int reqIpAddrs(String fileId, String pDomain) {
        int resultCode = 0;
        // The time zone is checked before anything else, so outside East-8 no cache lookup or
        // request happens and the caller gets -6.
        if (!TimeZoneUtil.isZoneEast8()) {
            resultCode = -6;
        } else if (pDomain.contains("gdl") || pDomain.contains("gph")) {
            LogUtil.i(TAG, "patch process");
            // Since this branch only runs for "gdl" or "gph" domains, getDnsParam always returns
            // WS_DNS_PARAMS here.
            DnsParams dnsParams = getDnsParam(pDomain);
            LogUtil.i(TAG, "domain =" + pDomain);
            // With the retry loop below this sends at most four requests, one first try and three
            // retries. The loop ends as soon as one returns 0, and reqIpAddrsOpr also returns 0 at
            // once if an earlier attempt already cached the domain.
            resultCode = reqIpAddrsOpr(fileId, pDomain, dnsParams);
            LogUtil.i(TAG, "reqIpAddrs result =" + resultCode);
            // 失败时切换Dns服务器重试，最多3次
            for (int i = 0; i != 3 && resultCode != 0; i++) {
                dnsParams.change(fileId);
                resultCode = reqIpAddrsOpr(fileId, pDomain, dnsParams);
            }
        } else {
            LogUtil.i(TAG, "lvsip process, CachedUnit = " + DnsCache.getEdgeNodeCachedUnit(pDomain));
            // The preset list is added only when the domain has no cached unit, so an entry
            // already cached is kept, and this branch always reports 0.
            if (DnsCache.getEdgeNodeCachedUnit(pDomain) == null) {
                DnsCache.appendEdgeNodeUnit(pDomain, Const.REQ_IPS_FOR_WS);
            }
            return resultCode;
        }
        return resultCode;
    }

    /**
     * 请求边缘节点Httpdns ip，放入缓存
     *
     * @return 返回的int为成功或者失败状态位
     */
    private synchronized static int reqIpAddrsOpr(String fileId, String pDomain, final DnsParams params) {
        // Returns 0 when a unit is already cached, -5 for an empty domain, 1 when the request
        // throws IOException, and otherwise whatever NetUtil.doHttpReq returns for the query.
        LogUtil.stepLog("触发httpdns，获取边缘Httpdns ip，reqIpAddrsOpr");

        // The cache check comes first, so a domain that is already resolved costs no network call,
        // and the retry loop in reqIpAddrs stops on it.
        if (DnsCache.getEdgeNodeCachedUnit(pDomain) != null) {
            return 0;
        }
        if (TextUtils.isEmpty(pDomain)) {
            return -5;
        }
        StringBuilder sb = new StringBuilder();
        String tempDomain = pDomain;
        if (tempDomain.startsWith("http://")) {
            tempDomain = tempDomain.substring("http://".length());
        }
        if (tempDomain.startsWith("https://")) {
            tempDomain = tempDomain.substring("https://".length());
        }

        // The query has the form server address, then "?" and the domain parameter with the bare
        // host, then, only when a local IP is cached, "&" and the client IP parameter with that
        // IP.
        sb.append(params.getIpAddr());
        if (params != null) {
            sb.append("?").append(params.getParamDomain()).append("=").append(tempDomain);
            if (!TextUtils.isEmpty(sLocalIpAddress)) {
                sb.append("&").append(params.getParamClip()).append("=").append(sLocalIpAddress);
            }
        }
        // The callbacks are anonymous classes, so they need a final copy of the stripped host;
        // results are cached under this host, not under pDomain as passed.
        final String finalDomain = tempDomain;
        NetworkDealer<Boolean> dealer = new NetworkDealer<Boolean>() {
            @Override
            public Boolean processContent(InputStream pInputStream) throws Exception {
                // The response is decoded as UTF-8, and the parsing of lines into IP rows is left
                // to the chosen DnsParams.
                InputStreamReader in = new InputStreamReader(pInputStream, "utf-8");
                BufferedReader reader = new BufferedReader(in);
                List<String[]> ipa = params.getResultIpsFromRespBufferedReader(reader);
                StringBuffer resolvedIp = new StringBuffer();
                // An empty or null parse result makes processContent return false and leaves the
                // cache and task params untouched.
                if (ipa != null && ipa.size() > 0) {
                    DnsCache.appendEdgeNodeUnit(finalDomain, ipa);
                    LogUtil.i(TAG, "Httpdns parse result= " + DnsCache.getEdgeNodeCachedUnit(finalDomain).toString());
                    for (String s : ipa.get(0)) {
                        if (StrUtil.isIpAddrDomain(s)) {
                            resolvedIp.append(s).append(",");
                        }
                    }
                    Dispatcher.getTaskParamsMap().get(fileId).setHttpdnsResolvedIp(resolvedIp.toString());
                    // A message with what 3 and the fileId as obj is posted to the log thread's
                    // handler after the resolved IPs are set, so it sees them on the task params.
                    LogRecordThread.getHandler().sendMessage(Message.obtain(LogRecordThread.getHandler(), 3, fileId));
                    return true;
                }
                return false;
            }

            @Override
            public void processHeader(Map<String, List<String>> pHeader, int pCode, String resUrl) {
                // The status is set from the size of the task's edge IP list compared with the
                // size of the WS IP cache. Different sizes record used and error hosts with code
                // 1101; equal sizes record 1000. A non-200 reply records 1201 and posts the log
                // message only when the WS cache is empty and some edge IPs exist; any other
                // non-200 reply changes nothing.
                ArrayList<String> edgeIps = Dispatcher.getTaskParamsMap().get(fileId).getHttpdnsEdgeIpList();
                int edgeIpCount = edgeIps.size();
                if (200 == pCode) {
                    if (edgeIpCount != WsDnsParams.getWsIpCache().size()) {
                        //已使用的Dns ip
                        StringBuffer usedDnsips = new StringBuffer();
                        // With 5 edge IPs and a WS cache of 3, the first 3 (5 - 3 + 1) entries go
                        // into the used list and the first 2 (5 - 3) into the error host list, so
                        // the used list has one entry more than the error list; with the WS cache
                        // empty, both hold every edge IP.
                        for (int i = 0; i < edgeIpCount - WsDnsParams.getWsIpCache().size() + 1 && i < edgeIpCount; i++) {
                            usedDnsips.append(edgeIps.get(i)).append(",");
                        }
                        Dispatcher.getTaskParamsMap().get(fileId).setUsedDnsips(usedDnsips.toString());
                        //出错的host
                        StringBuffer errHost = new StringBuffer();
                        for (int i = 0; i < edgeIpCount - WsDnsParams.getWsIpCache().size(); i++) {
                            errHost.append(edgeIps.get(i)).append(",");
                        }
                        Dispatcher.getTaskParamsMap().get(fileId).setHttpdnsErrHost(errHost.toString());
                        Dispatcher.getTaskParamsMap().get(fileId).setHttpdnsErrCode(1101);
                    } else {
                        Dispatcher.getTaskParamsMap().get(fileId).setHttpdnsErrCode(1000);

                    }
                } else if (WsDnsParams.getWsIpCache().size() == 0 && edgeIpCount > 0) {
                    Dispatcher.getTaskParamsMap().get(fileId).setHttpdnsErrCode(1201);
                    LogRecordThread.getHandler().sendMessage(Message.obtain(LogRecordThread.getHandler(), 3, fileId));

                }
            }
        };
        // On IOException the result stays 1, a failure, so the caller retries with another server.
        int responseCode = 1;
        try {
            LogUtil.i("wuln", "触发httpdns，获取边缘Httpdns ip，reqIpAddrsOpr，url="+sb.toString());
            // No extra headers are sent here, unlike the two lookups below, which address the
            // server by IP.
            responseCode = NetUtil.doHttpReq(sb.toString(), null, "GET", null, dealer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseCode;
    }

    /**
     * 请求目标Httpdns服务器Ip地址
     */
    public synchronized static int reqTargetHttpdnsIp(String fileId, String pDomain) {
        // Runs only after an edge unit is cached for pDomain. It asks the server at the unit's top
        // IP to resolve "edge.httpdns.com" as JSON and caches the returned IPs.
        LogUtil.stepLog("触发httpdns，获取目标Httpdns服务器ip，reqTargetHttpdnsIp");
        final DnsParams params = getDnsParam(pDomain);
        DnsCache.CacheUnit cacheUnit = DnsCache.getEdgeNodeCachedUnit(pDomain);
        if (cacheUnit == null) {
            return -1;
        }
        final String topIp = cacheUnit.getTopIpAddr();

        StringBuilder sb = new StringBuilder();
        // The server is reached over HTTPS by raw IP, so the Host header set below carries the
        // host name for the request.
        sb.append("https://").append(topIp);

        if (params != null) {
            sb.append("?").append(params.getParamDomain()).append("=edge.httpdns.com").append("&ws_ret_type=json");
            if (!TextUtils.isEmpty(sLocalIpAddress)) {
                sb.append("&").append(params.getParamClip()).append("=").append(sLocalIpAddress);
            }
        }
        Map<String, String> header = new HashMap<>();
        header.put("Host", "httpdns.wangsucloud.com");
        NetworkDealer<Boolean> dealer = new NetworkDealer<Boolean>() {
            @Override
            public Boolean processContent(InputStream pInputStream) throws Exception {
                InputStreamReader in = new InputStreamReader(pInputStream, "utf-8");
                BufferedReader reader = new BufferedReader(in);
                String buff;
                StringBuilder sb = new StringBuilder();
                while ((buff = reader.readLine()) != null) {
                    sb.append(buff);
                }

                String[] ipsArray = null;
                // The body is read whole and parsed as JSON. A body that is not valid JSON throws
                // out of processContent, because this constructor is outside the try block.
                JSONObject mainJsobj = new JSONObject(sb.toString());
                if (mainJsobj != null && mainJsobj.has("data")) {
                    mainJsobj = mainJsobj.getJSONObject("data");
                    if (mainJsobj != null && mainJsobj.has("edge.httpdns.com")) {
                        // A missing key or a value of the wrong type inside "data" is swallowed
                        // here and leaves ipsArray null, so processContent returns false.
                        try {
                            mainJsobj = mainJsobj.getJSONObject("edge.httpdns.com");
                            if (mainJsobj != null && mainJsobj.has("ips")) {
                                JSONArray ips = mainJsobj.getJSONArray("ips");
                                ipsArray = new String[ips.length() + 1];
                                String key = DnsCache.getCdnIndex(topIp, pDomain);
                                ipsArray[0] = key;
                                for (int i = 1; i < ipsArray.length; i++) {
                                    ipsArray[i] = ips.getString(i - 1);
                                }
                            }
                        } catch (Exception e) {
                            // 忽略解析异常
                        }
                    }
                }

                if (ipsArray != null && ipsArray.length > 0) {
                    List<String[]> edge = new ArrayList<>();
                    edge.add(ipsArray);
                    // The same row is stored under both the CDN index key and the domain, so later
                    // lookups by either one find these IPs.
                    DnsCache.appendEdgeNodeUnit(ipsArray[0], edge);
                    DnsCache.appendEdgeNodeUnit(pDomain, edge);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void processHeader(Map<String, List<String>> pHeader, int pCode, String resUrl) {
                ArrayList<String> edgeIps = Dispatcher.getTaskParamsMap().get(fileId).getHttpdnsEdgeIpList();
                int edgeIpCount = edgeIps.size();
                if (200 == pCode) {
                    if (edgeIpCount != WsDnsParams.getWsIpCache().size()) {
                        //已使用的Dns ip
                        StringBuffer usedDnsips = new StringBuffer();
                        for (int i = 0; i < edgeIpCount - WsDnsParams.getWsIpCache().size() + 1 && i < edgeIpCount; i++) {
                            usedDnsips.append(edgeIps.get(i)).append(",");
                        }
                        Dispatcher.getTaskParamsMap().get(fileId).setUsedDnsips(usedDnsips.toString());
                        //出错的host
                        StringBuffer errHost = new StringBuffer();
                        for (int i = 0; i < edgeIpCount - WsDnsParams.getWsIpCache().size(); i++) {
                            errHost.append(edgeIps.get(i)).append(",");
                        }
                        Dispatcher.getTaskParamsMap().get(fileId).setHttpdnsErrHost(errHost.toString());
                        Dispatcher.getTaskParamsMap().get(fileId).setHttpdnsErrCode(1101);
                    } else {
                        Dispatcher.getTaskParamsMap().get(fileId).setHttpdnsErrCode(1000);
                    }
                } else if (WsDnsParams.getWsIpCache().size() == 0 && edgeIpCount > 0) {
                    Dispatcher.getTaskParamsMap().get(fileId).setHttpdnsErrCode(1201);
                    LogRecordThread.getHandler().sendMessage(Message.obtain(LogRecordThread.getHandler(), 3, fileId));

                }
            }
        };
        int responseCode = 1;
        try {
            LogUtil.i("wuln", "触发httpdns，获取目标Httpdns服务器ip，reqTargetHttpdnsIp，url="+sb.toString());
            // Unlike the edge lookup, this request sends the Host header built above.
            responseCode = NetUtil.doHttpReq(sb.toString(), null, "GET", header, dealer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseCode;
    }

    /**
     * 请求CDN源站ip
     */
    public synchronized static int reqCdnTargetIp(String fileId, String pDomain) {
        // Needs a cached edge unit for pDomain, else it returns -1. It builds the CDN index URL
        // from the top cached IP and the domain, queries it, and replaces the cache unit with the
        // IPs found in the reply.
        LogUtil.stepLog("触发httpdns，获取文件服务器地址ip，通过httpdns解析cdn源ip");
        final DnsParams params = getDnsParam(pDomain);

        DnsCache.CacheUnit cacheUnit = DnsCache.getEdgeNodeCachedUnit(pDomain);
        if (cacheUnit == null) {
            return -1;
        }
        final String ipAddr = cacheUnit.getTopIpAddr();
        String cdnIndex = DnsCache.getCdnIndex(ipAddr, pDomain);
        String cdnIndexUrl = StrUtil.getCdnIndexUrl(cdnIndex, pDomain);

        // getHttpdnsFinalResUrl wraps the index URL as the host and as the ws_domain value. The
        // result is then rewritten by StrUtil.replaceDomainWithIpAddr with the top cached IP, with
        // "?" given as the delimiter.
        String url = getHttpdnsFinalResUrl(cdnIndexUrl);
        url = StrUtil.replaceDomainWithIpAddr(url, ipAddr, "?");

        Map<String, String> header = new HashMap<>();
        header.put("Host", "httpdns.wangsucloud.com");
        NetworkDealer<Boolean> dealer = new NetworkDealer<Boolean>() {
            @Override
            public Boolean processContent(InputStream pInputStream) throws Exception {
                InputStreamReader in = new InputStreamReader(pInputStream, "utf-8");
                BufferedReader reader = new BufferedReader(in);
                String buff;
                StringBuilder sb = new StringBuilder();
                // 每行只取第一个空格前的内容
                while ((buff = reader.readLine()) != null) {
                    String[] contents = buff.split(" ");
                    if (contents != null && contents.length > 0) {
                        sb.append(contents[0]).append(" ");
                    }
                }

                // Splitting drops the trailing empty string left by the final space, and only
                // tokens that pass StrUtil.isIpAddrDomain are collected, so a reply with no
                // IP-like first tokens returns false.
                String[] array = sb.toString().split(" ");
                List<String> ipsList = new ArrayList<>();
                if (array != null && array.length > 0) {
                    for (String info : array) {
                        if (StrUtil.isIpAddrDomain(info)) {
                            ipsList.add(info);
                        }
                    }
                }
                String[] ipsArray = new String[ipsList.size()];
                for (int i = 0; i < ipsArray.length; i++) {
                    ipsArray[i] = ipsList.get(i);
                }
                if (ipsArray != null && ipsArray.length > 0) {
                    DnsCache.replaceCacheUnit(ipsArray);
                    DnsCache.replaceCacheUnit(ipsArray);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void processHeader(Map<String, List<String>> pHeader, int pCode, String resUrl) {
                ArrayList<String> edgeIps = Dispatcher.getTaskParamsMap().get(fileId).getHttpdnsEdgeIpList();
                int edgeIpCount = edgeIps.size();
                if (200 == pCode) {
                    if (edgeIpCount != WsDnsParams.getWsIpCache().size()) {
                        //已使用的Dns ip
                        StringBuffer usedDnsips = new StringBuffer();
                        for (int i = 0; i < edgeIpCount - WsDnsParams.getWsIpCache().size() + 1 && i < edgeIpCount; i++) {
                            usedDnsips.append(edgeIps.get(i)).append(",");
                        }
                        Dispatcher.getTaskParamsMap().get(fileId).setUsedDnsips(usedDnsips.toString());
                        //出错的host
                        StringBuffer errHost = new StringBuffer();
                        for (int i = 0; i < edgeIpCount - WsDnsParams.getWsIpCache().size(); i++) {
                            errHost.append(edgeIps.get(i)).append(",");
                        }
                        Dispatcher.getTaskParamsMap().get(fileId).setHttpdnsErrHost(errHost.toString());
                        Dispatcher.getTaskParamsMap().get(fileId).setHttpdnsErrCode(1101);
                    } else {
                        Dispatcher.getTaskParamsMap().get(fileId).setHttpdnsErrCode(1000);
                    }
                } else if (WsDnsParams.getWsIpCache().size() == 0 && edgeIpCount > 0) {
                    Dispatcher.getTaskParamsMap().get(fileId).setHttpdnsErrCode(1201);
                    LogRecordThread.getHandler().sendMessage(Message.obtain(LogRecordThread.getHandler(), 3, fileId));

                }
            }
        };
        int responseCode = 1;
        try {
            LogUtil.i("wuln", "触发httpdns，获取文件服务器地址ip，通过httpdns解析cdn源ip，url="+url);
            responseCode = NetUtil.doHttpReq(url, null, "GET", header, dealer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseCode;
    }

    public static String getHttpdnsFinalResUrl(String pDomain) {
        StringBuffer sb = new StringBuffer();
        sb.append("https://").append(pDomain).append("?ws_domain=").append(pDomain).append("&ws_cli_IP=").append(sLocalIpAddress);
        return sb.toString();
    }

    /**
     * Writes the class name of ReplacebyPatch to the verbose log under the tag "patch" and has no
     * other effect.
     */
    private void supportPatch() {
        LogUtil.v("patch", ReplacebyPatch.class.toString());
    }
}

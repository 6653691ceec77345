/*
 * Builds diagnostic reports about downloads and sends them as HTTP GET queries from one dedicated
 * looper thread. After init starts that thread, callers post a Message to getHandler(); its what
 * picks the report kind (status, patch, httpdns, list or lvsip), and its obj carries either a
 * status record or the key of a task in Dispatcher's task map. The handler calls the public
 * sendLog or sendConfigLog. Each takes hosts one by one from the shared static sUrlList through
 * getUrl and calls the private sendLog for each host until one upload succeeds. The private
 * sendLog reads the task's TaskParams, fills a parameter map for the kind, and uses the network,
 * Wi-Fi and DNS helpers below, several of which need the Context saved by init.
 */
package com.netease.download.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.netease.download.Const;
import com.netease.download.config.ConfigParams;
import com.netease.download.downloader.TaskParams;
import com.netease.download.handler.Dispatcher;
import com.netease.download.network.NetUtil;
import com.netease.download.network.NetworkDealer;
import com.netease.download.util.LogUtil;
import com.netease.download.util.SpUtil;
import com.netease.download.util.StrUtil;
import com.netease.ntunisdk.base.ReplacebyPatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class LogRecordThread extends Thread {

    private final static String TAG = "LogRecordThread";

    /**
     * Host rotation list shared by every upload, where null means it is rebuilt on the next getUrl
     * call. It is built as Const.URL_LOG followed by each entry of Const.REQ_IPS_FOR_LOG and is
     * consumed from the front.
     */
    private static List<String> sUrlList = null;

    private static LogRecordThread sLogRecordThread = null;
    /**
     * Written on the looper thread in run and read by the thread spinning in init; volatile makes
     * that write visible to the spin loop.
     */
    private static volatile Handler sHandler = null;
    /**
     * Context from the latest init call. getNetworkSignal reads it directly and the private
     * sendLog passes it to the other network helpers, so init must run before any upload.
     */
    private static Context sContext = null;

    /**
     * Starts the log thread only on the first call but replaces sContext on every call. It yields
     * in a loop until run has created sHandler, so getHandler returns a handler as soon as init
     * returns.
     */
    public static void init(Context pContext) {
        LogUtil.i(TAG, "LogRecordThread init");
        sContext = pContext;
        if (sLogRecordThread == null) {
            sLogRecordThread = new LogRecordThread();
            LogUtil.i(TAG, "LogRecordThread sLogRecordThread start");
            sLogRecordThread.start();
            while (sHandler == null) {
                Thread.yield();
            }
        }
    }

    /**
     * Null until init has run.
     */
    public static Handler getHandler() {
        return sHandler;
    }

    @Override
    public void run() {

        LogUtil.i(TAG, "LogRecordThread run");
        Looper.prepare();
        // Created after Looper.prepare, this Handler binds to this thread's looper, so every
        // upload, including host retries, runs here instead of on the sender's thread. init
        // waits until sHandler is set here.
        sHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // what selects the report kind. 1 expects a LogRecordDownloadStatus in obj; 2, 3
                // and 5 expect the task key string used in Dispatcher's task map; 4 expects that
                // key too but goes through sendConfigLog. Any other value is dropped.
                final int logType = msg.what;
                LogUtil.i(TAG, "LogRecordThread logType=" + logType);
                switch (logType) {
                case 1:
                    LogUtil.i(TAG, "LogRecordThread Patch log");
                    LogRecordDownloadStatus logRecordDownloadStatus = (LogRecordDownloadStatus) msg.obj;
                    sendLog(logRecordDownloadStatus, logType, null);
                    break;
                case 2:
                    LogUtil.i(TAG, "LogRecordThread Patch log");
                    sendLog(null, logType, (String) msg.obj);
                    break;
                case 3:
                    LogUtil.i(TAG, "LogRecordThread httpdns log");
                    sendLog(null, logType, (String) msg.obj);
                    break;
                case 4:
                    LogUtil.i(TAG, "LogRecordThread log");
                    sendConfigLog(null, logType, (String) msg.obj);
                    break;
                case 5:
                    LogUtil.i(TAG, "LogRecordThread webcache lvsip log");
                    sendLog(null, logType, (String) msg.obj);
                    break;
                default:
                    break;
                }
            }
        };
        // Blocks for the rest of the thread's life and handles queued messages one at a time, so
        // uploads never overlap on this thread.
        Looper.loop();
    }

    private static String getUrl(String pUrl) {
        String url = null;
        if (sUrlList == null) {
            sUrlList = new LinkedList<String>();
            sUrlList.add(Const.URL_LOG);
            Collections.addAll(sUrlList, Const.REQ_IPS_FOR_LOG);
        }
        if (sUrlList.isEmpty()) {
            sUrlList.clear();
            sUrlList = null;
            url = null;
        } else {
            String host = sUrlList.remove(0);
            url = "https://" + host + "/query";
        }
        return url;
    }

    /**
     * Tries each host from getUrl in turn until an attempt succeeds or the hosts run out, and
     * returns whether any attempt succeeded. Each attempt rebuilds the parameters from scratch.
     */
    public static boolean sendLog(LogRecordBase pLogRecordBase, int logType, String pMd5) {
        String url = null;
        boolean ret = false;
        int index = 1;
        // A list still holding hosts from an earlier call is dropped, so this call's rotation
        // starts again at Const.URL_LOG.
        if (sUrlList != null && sUrlList.size() > 0) {
            sUrlList = null;
        }
        do {
            url = getUrl(url);
            if (url == null) {
                break;
            }
            LogUtil.i(TAG, "upload index=" + index + ", url=" + url);
            index++;
        } while (!(ret = sendLog(pLogRecordBase, logType, url, pMd5)));
        return ret;
    }

    /**
     * Uses the same rotation as the public sendLog and logs the result after each attempt; the
     * value passed to getUrl has no effect on the host chosen.
     */
    public static boolean sendConfigLog(LogRecordBase pLogRecordBase, int logType, String pMd5) {
        String url = null;
        boolean ret = false;
        int index = 1;
        if (sUrlList != null && sUrlList.size() > 0) {
            sUrlList = null;
        }
        while (true) {
            if (!ret) {
                url = getUrl(Const.URL_LOG);
                if (url == null) {
                    break;
                }
                LogUtil.i(TAG, "upload index=" + index + ", url=" + url);
                index++;
                ret = sendLog(pLogRecordBase, logType, url, pMd5);
                LogUtil.i(TAG, "upload result=" + ret);
            } else {
                break;
            }
        }

        return ret;
    }

    /**
     * Makes one upload attempt to url. It finds the TaskParams for the task key (pMd5, or else the
     * record's file id), adds a session id, a task id and the fields for logType, and sends a GET
     * with those parameters. Returns true only when NetUtil.doHttpReq returns 0.
     */
    private static boolean sendLog(LogRecordBase pLogRecordBase, int logType, String url, final String pMd5) {

        Map<String, Object> params = new HashMap<String, Object>();
        String md5 = pMd5;
        if (md5 == null && pLogRecordBase != null) {
            md5 = pLogRecordBase.getDownloadParams().getFileId();
        }
        TaskParams taskParams = null;
        if (md5 != null) {
            taskParams = Dispatcher.getTaskParamsMap().get(md5);
        }
        ConfigParams configParams;

        // Without a matching task nothing is sent and false is returned, so the rotation loops go
        // on through the remaining hosts without making any request.
        if (taskParams == null) {
            return false;
        } else {
            Dispatcher dispatcher = Dispatcher.getInstance();
            params.put("sessionid", "AD_" + dispatcher.mSessionId);

            // A missing task id is built from a 14-digit yyyyMMddHHmmss timestamp followed by
            // StrUtil.getFixLenthString(9). It is stored back on the task so later reports for the
            // same task reuse it.
            String taskId = taskParams.getTaskId();
            if (TextUtils.isEmpty(taskId)) {
                Date date = new Date();
                DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                String strRes = format.format(date);
                taskId = strRes + StrUtil.getFixLenthString(9);
            }
            taskParams.setTaskId(taskId);

            // Status reports get a task id tagged with the record's file type; the other cases set
            // their own taskid below, replacing this one.
            if (pLogRecordBase != null) {
                params.put("taskid", "AD_" + pLogRecordBase.getFileType() + "_" + taskParams.getTaskId());
            }

            String projectId = null;
            if (taskParams.getDownloadParams() != null) {
                projectId = taskParams.getDownloadParams().getProjectId();
            }
            if (!TextUtils.isEmpty(projectId)) {
                // keep only the part before the first dot
                String[] strAry = projectId.split("\\.");
                if (strAry != null && strAry.length > 0) {
                    projectId = strAry[0];
                }
            }
            switch (logType) {
            case 1:
                StringBuilder sbLog = new StringBuilder();
                sbLog.append("状态日志 ");
                LogUtil.stepLog(sbLog.toString());

                params.put("type", "status");
                params.put("project", projectId);
                params.put("platform", "ad");
                params.put("file", taskParams.getDownloadParams().getUrlSuffix());
                params.put("udid", SpUtil.getInstance().getString("project", "udid", "unknow"));
                params.put("network_condition", getNetWorkType(sContext));
                params.put("network_signal", getNetworkSignal());
                // This cast means a type-1 call needs a LogRecordDownloadStatus record.
                params.put("state", ((LogRecordDownloadStatus) pLogRecordBase).getState());

                if ("UDT".equals(pLogRecordBase.getFileType())) {
                    // Progress is added only after the start state and only when the segment has
                    // nonzero length, which also keeps the divisor from being zero. Example: 512
                    // bytes downloaded of a segment from 0 to 2048 gives 512*100/2048 = 25, with
                    // long arithmetic truncating any remainder.
                    if (!"start".equals(((LogRecordDownloadStatus) pLogRecordBase).getState())
                            && (pLogRecordBase.getDownloadParams().getSegmentEnd() != pLogRecordBase
                                    .getDownloadParams().getSegmentStart())) {
                        params.put(
                                "percent",
                                (pLogRecordBase.getDownloadParams().getDownloadedSize() * 100L / (pLogRecordBase
                                        .getDownloadParams().getSegmentEnd() - pLogRecordBase.getDownloadParams()
                                        .getSegmentStart())));
                        if (pLogRecordBase.getCheckTime() != null) {
                            // The average speed is divided by 1024 and truncated, so 3071.9
                            // becomes 2.
                            params.put("dlspeed", (int) (pLogRecordBase.getCheckTime().getAverageSpeed() / 1024D));

                        }
                    }
                }
                break;
            case 2:
                sbLog = new StringBuilder();
                sbLog.append("patch日志 ");
                LogUtil.stepLog(sbLog.toString());
                // Patch reports use the full, untruncated project id for chl, while project
                // carries only the part before the first dot.
                params.put("taskid", "AD_UDT_" + taskParams.getTaskId());
                params.put("type", "patch");
                params.put("udid", SpUtil.getInstance().getString("project", "udid", "unknow"));
                params.put("chl", taskParams.getDownloadParams().getProjectId() + ".gph");
                params.put("timezone", getTimeZone());
                params.put("file", taskParams.getDownloadParams().getUrlSuffix());
                params.put("platform", "ad");
                params.put("project", projectId);
                params.put("version", "ad_1.0.0");
                params.put("cli_ip", getLocalIp(sContext));
                params.put("dns", getLocalgateway(sContext));

                // Each part key maps to the address its URL's host resolves to at this moment, or
                // to an empty string if resolution fails. These lookups block this thread.
                for (Map.Entry<String, String> entry : taskParams.getPartUrlMap().entrySet()) {
                    params.put(entry.getKey(), getInetAddress(entry.getValue()));
                }
                configParams = taskParams.getConfigParams();
                // getQuery runs first so that netdns, gw and gwdns, read just below, can carry
                // what it parsed from the picker response.
                if (configParams != null && configParams.ipDnsPicker) {
                    getQuery(taskParams.getConfigParams().pickerUrl, md5);
                    params.put("netdns", taskParams.getNetDns());
                    params.put("gw", taskParams.getGateway());
                    params.put("gwdns", taskParams.getGatewayDns());
                }

                for (Map.Entry<String, Integer> entry : taskParams.getPartResultMap().entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                }

                params.put("redirect_urls", "");
                // Uses the same divide-by-1024 truncation as the status speed, and each per-part
                // speed below gets it too.
                params.put("dlspeed", (int) (taskParams.getPatchDlspeed() / 1024D));

                for (Map.Entry<String, Double> entry : taskParams.getPartAverageSpeedMap().entrySet()) {
                    params.put(entry.getKey(), (int) (entry.getValue() / 1024D));
                }

                boolean removecdn = taskParams.isRemovecdn();
                params.put("removecdn", removecdn);
                if (removecdn) {
                    params.put("slowcdn", taskParams.getSlowcdn());
                    params.put("errorcdn", taskParams.getErrorcdn());

                    ConcurrentHashMap<String, Integer> cdnerrorMap = taskParams.getCdnerrorMap();

                    // Only the error values are sent, joined with a trailing comma in the map's
                    // iteration order; two entries with values 404 and 503 give "404,503," or
                    // "503,404,". The keys appear only in the local log.
                    StringBuffer cdnCode = new StringBuffer();
                    for (Map.Entry<String, Integer> entry : cdnerrorMap.entrySet()) {
                        LogUtil.i(TAG, "cdnerrorMap key=" + entry.getKey());
                        cdnCode.append(entry.getValue()).append(",");
                    }
                    params.put("cdnerror", cdnCode.toString());
                }

                params.put("finished", taskParams.isFinished());
                params.put("httpdns", taskParams.isUseHttpDns());
                break;
            case 4:
                sbLog = new StringBuilder();
                sbLog.append("list日志 ");
                LogUtil.stepLog(sbLog.toString());
                params.put("taskid", "AD_CFG_" + taskParams.getTaskId());
                params.put("type", "list");
                params.put("udid", SpUtil.getInstance().getString("project", "udid", "unknow"));
                params.put("chl", "mbdl.update");
                params.put("timezone", getTimeZone());
                params.put("file", taskParams.getDownloadParams().getUrlSuffix());
                params.put("platform", "ad");
                params.put("project", projectId);
                params.put("version", "ad_1.0.0");
                params.put("cli_ip", getLocalIp(sContext));
                params.put("dns", getLocalgateway(sContext));

                // The config server's host is resolved again here, and svr_ip is empty if that
                // fails.
                params.put("svr_ip", getInetAddress(taskParams.getConfigSerUrl()));

                params.put("ret_code", taskParams.getConfigRetCode());
                // finished is true only for a config return code of exactly 200.
                params.put("finished", (taskParams.getConfigRetCode() == 200 ? true : false));

                params.put("lvsip", taskParams.isUseLvsip());
                break;
            case 3:
                sbLog = new StringBuilder();
                sbLog.append("httpdns日志 ");
                LogUtil.stepLog(sbLog.toString());
                params.put("taskid", "AD_UDT_" + taskParams.getTaskId());
                params.put("type", "httpdns");
                params.put("udid", SpUtil.getInstance().getString("project", "udid", "unknow"));
                params.put("used_dnsips", taskParams.getUsedDnsips());
                params.put("url", taskParams.getDownloadParams().getDomainFromUrl());
                params.put("resolved_ip", taskParams.getHttpdnsResolvedIp());
                int errcode = taskParams.getHttpdnsErrCode();
                params.put("errcode", errcode);

                // Only these two error codes add a host field; any other code sends errcode alone.
                if (1101 == errcode) {
                    params.put("errhost", taskParams.getHttpdnsErrHost());
                } else if (1102 == errcode) {
                    params.put("cert_errhost", "");
                }
                break;
            case 5:
                sbLog = new StringBuilder();
                sbLog.append("lvsip日志 ");
                LogUtil.stepLog(sbLog.toString());
                params.put("taskid", "AD_CFG_" + taskParams.getTaskId());
                params.put("type", "lvsip");
                params.put("udid", SpUtil.getInstance().getString("project", "udid", "unknow"));
                int webcache_errcode = taskParams.getLvsipErrCode();
                params.put("errcode", webcache_errcode);
                params.put("url", taskParams.getLvsipUrl());
                // Follows the same pattern as the httpdns case, with its own pair of codes.
                if (2101 == webcache_errcode) {
                    params.put("errhost", taskParams.getLvsipErrHost());
                } else if (2102 == webcache_errcode) {
                    params.put("cert_errhost", "");
                }

                break;
            }

            Map<String, String> header = new HashMap<String, String>();
            // Every attempt carries Const.URL_LOG as the Host header, including attempts whose URL
            // uses an entry of REQ_IPS_FOR_LOG as its host.
            header.put("Host", Const.URL_LOG);

            // The response body is not read, and any response that reaches processContent yields
            // true. Success is judged only from the code that doHttpReq returns.
            NetworkDealer<Boolean> dealer = new NetworkDealer<Boolean>() {
                @Override
                public Boolean processContent(InputStream pInputStream) throws Exception {
                    return true;
                }

                @Override
                public void processHeader(Map<String, List<String>> pHeader, int pCode, String pUrl) {

                }
            };

            // Starts nonzero so that an IOException from the request counts as a failed attempt.
            int code = 1;

            try {
                LogUtil.i(TAG, "header.get(Const.HEADER_HEADER_HOST)11=" + header.get("Host"));
                code = NetUtil.doHttpReq(url, params, "GET", header, dealer);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return code == 0 ? true : false;
        }

    }

    /**
     * Returns the type name of the active network when it is connected, else "Unknow".
     */
    public static String getNetWorkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = null;
        if (cm != null) {
            mNetworkInfo = cm.getActiveNetworkInfo();
        }
        String netType = "Unknow";
        if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
            netType = mNetworkInfo.getTypeName();
        }
        return netType;
    }

    /**
     * Returns the signal level as a string on a 0 to 4 scale, from calculateSignalLevel with five
     * levels, or "-1" when the Wi-Fi connection info has no BSSID. It reads sContext, so it needs
     * init first.
     */
    public static String getNetworkSignal() {
        WifiManager wifi_service = (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifi_service.getConnectionInfo();
        int wifiSignal = -1;
        if (wifiinfo.getBSSID() != null) {
            wifiSignal = WifiManager.calculateSignalLevel(wifiinfo.getRssi(), 5);
        }
        return "" + wifiSignal;
    }

    public static String getTimeZone() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        String zoneId = "Unknow";
        if (tz != null) {
            zoneId = tz.getID();
        }
        return zoneId;
    }

    /**
     * Takes the address from the Wi-Fi DHCP info and formats it with intToIp.
     */
    public static String getLocalIp(Context context) {
        WifiManager my_wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo my_dhcpInfo = my_wifiManager.getDhcpInfo();
        return intToIp(my_dhcpInfo.ipAddress);
    }

    /**
     * Takes the gateway from the same DHCP info; the caller sends it as the dns field.
     */
    public static String getLocalgateway(Context context) {
        WifiManager my_wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo my_dhcpInfo = my_wifiManager.getDhcpInfo();
        return intToIp(my_dhcpInfo.gateway);
    }

    private static String intToIp(int pAddress) {
        return new StringBuilder().append(0xFF & pAddress).append(".").append(0xFF & pAddress >> 8).append(".")
                .append(0xFF & pAddress >> 16).append(".").append(0xFF & pAddress >> 24).toString();
    }

    /**
     * Extracts the host with StrUtil.getDomainFromUrl and resolves it with a blocking DNS lookup.
     * Returns the address as text, or "" when the host is unknown.
     */
    public static String getInetAddress(String pUrl) {
        String IPAddress = "";
        String host = StrUtil.getDomainFromUrl(pUrl);
        try {
            IPAddress = InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return IPAddress;
    }

    /**
     * Fetches the picker URL, parses each "key=value" line of the body, then writes netdns, gw and
     * gwdns into the TaskParams stored under pMd5; a key absent from the body stores null.
     * Exceptions are printed and swallowed, which leaves the earlier values in place.
     */
    private static void getQuery(String pUrl, final String pMd5) {
        NetworkDealer<Boolean> dealer = new NetworkDealer<Boolean>() {
            @Override
            public Boolean processContent(InputStream pInputStream) throws Exception {
                InputStreamReader in = new InputStreamReader(pInputStream, "utf-8");
                BufferedReader reader = new BufferedReader(in);

                Map<String, String> resultMap = new HashMap<String, String>();

                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        LogUtil.d(TAG, "resp= " + resultMap);

                        QueryUnit result = new QueryUnit();

                        result.netDns = resultMap.get("netdns");
                        result.gw = resultMap.get("gw");
                        result.gwDns = resultMap.get("gwdns");

                        Dispatcher.getTaskParamsMap().get(pMd5).setNetDns(resultMap.get("netdns"));
                        Dispatcher.getTaskParamsMap().get(pMd5).setGateway(resultMap.get("gw"));
                        Dispatcher.getTaskParamsMap().get(pMd5).setGatewayDns(resultMap.get("gwdns"));

                        return true;
                    }

                    // Only the text between the first and second '=' is kept as the value, so
                    // "a=b=c" stores "b" under "a".
                    String[] keyValue = line.split("=");
                    // A blank line, or one with no value, is skipped.
                    if (keyValue.length > 1) {
                        resultMap.put(keyValue[0], keyValue[1]);
                    }
                }
            }

            @Override
            public void processHeader(Map<String, List<String>> pHeader, int pCode, String pUrl) {

            }
        };

        try {
            NetUtil.doSimpleHttpReq(pUrl, null, "GET", null, dealer);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Holder for the three values parsed from the picker response.
     */
    static final class QueryUnit {
        String netDns;
        String gw;
        String gwDns;
    }

    private void supportPatch() {
        LogUtil.v("patch", ReplacebyPatch.class.toString());
    }

}

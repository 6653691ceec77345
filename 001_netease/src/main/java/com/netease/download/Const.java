/*
 * Holds the fallback IP tables for reaching the config host and the log host, in a China set and
 * an overseas set, plus the log host name. REQ_IPS_FOR_WS and REQ_IPS_FOR_LOG start on the China
 * sets and are shared static state that other code reads. setReqIpsForWs swaps the config-host
 * list.
 */
package com.netease.download;

import java.util.ArrayList;
import java.util.List;

public class Const {

    /** How a download call was reached: first try, another CDN, an HTTPDNS IP, or a rerun. */
    public enum Stage {
        NORMAL, OTHER_SEG_USED, OTHER_IP_USED, RE_DOWNLOAD
    }

    /** Rows of [key, ip, ip, ...] for the lvsip fallback of the config host. */
    public static final List<String[]> REQ_IPS_WS_CHINA = new ArrayList<>();
    public static final List<String[]> REQ_IPS_WS_OVERSEA = new ArrayList<>();

    static {
        REQ_IPS_WS_CHINA.add(new String[]{"ListLVSIP", "203.0.113.21", "203.0.113.22"});
        REQ_IPS_WS_OVERSEA.add(new String[]{"ListLVSIP", "203.0.113.31", "203.0.113.32"});
    }

    public static final String[] REQ_IPS_FOR_LOG_CHINA = {"203.0.113.41", "203.0.113.42"};
    public static final String[] REQ_IPS_FOR_LOG_OVERSEA = {"203.0.113.51", "203.0.113.52"};

    /**
     * Not final, because setReqIpsForWs replaces the whole list reference; the rows themselves are
     * left unchanged.
     */
    public static List<String[]> REQ_IPS_FOR_WS = REQ_IPS_WS_CHINA;
    public static String[] REQ_IPS_FOR_LOG = REQ_IPS_FOR_LOG_CHINA;
    public static String URL_LOG = "log.update.example";

    public static void setReqIpsForWs(List<String[]> pIps) {
        REQ_IPS_FOR_WS = pIps;
    }
}

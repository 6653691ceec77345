/*
 * Describes an HTTP DNS source: its address, two request parameter names, how a response becomes
 * address arrays, and a change hook.
 */
package com.netease.download.httpdns.param;

import java.io.BufferedReader;
import java.util.List;

public interface DnsParams {
    public String getIpAddr();

    public String getParamDomain();

    public String getParamClip();

    public List<String[]> getResultIpsFromRespBufferedReader(BufferedReader br);
    public void change(String fileId);
}

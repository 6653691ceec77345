/*
 * A mutable record of what one task observed, read later to build usage logs. It holds the outcome
 * of the config-host and lvsip requests, failing, slow or removed CDNs, HTTPDNS use and failures,
 * the network's DNS and gateway, and per-part URLs, results and speeds. There is no logic: each
 * setter overwrites one field, and unset numbers read as 0, booleans as false and strings as null.
 * The maps are final ConcurrentHashMaps handed out by reference, so callers write into them
 * directly. mHttpdnsEdgeIpList is a plain ArrayList, and addHttpdnsEdgeIp takes no lock.
 */
package com.netease.download.downloader;

import com.netease.download.config.ConfigParams;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** What one task (by fileId) gathered for its usage logs. */
public class TaskParams {
    /**
     * Error code and host from the lvsip fallback request; mLvsipUrl is the address that request
     * used.
     */
    private int mLvsipErrCode;
    private String mLvsipErrHost;
    private String mLvsipUrl;
    /**
     * Address of the config server the task asked, kept next to its result code in mConfigRetCode.
     */
    private String mConfigSerUrl;
    /**
     * Whether the config host was reached through the lvsip fallback list.
     */
    private boolean mUseLvsip;
    private int mConfigRetCode;
    /**
     * Set once the task has ended; it stays false for a task that never finished.
     */
    private boolean mFinished;
    /**
     * The task's download and the config it ran with, so the log can name the file and its CDN
     * list.
     */
    private DownloadParams mDownloadParams;
    private ConfigParams mConfigParams;
    /**
     * The CDN reported as failing and the one reported as slow, plus whether a CDN was removed
     * from use.
     */
    private String mErrorcdn;
    private String mSlowcdn;
    private boolean mRemovecdn;
    /**
     * Whether HTTPDNS was used, the IP it resolved, and the DNS IPs that were tried.
     */
    private boolean mUseHttpDns;
    /**
     * A single speed value for the whole patch, stored as given, with no unit set here.
     */
    private double mPatchDlspeed;
    private String mHttpdnsResolvedIp;
    private String mUsedDnsips;
    /**
     * Host and error code of a failed HTTPDNS lookup, apart from the lvsip error fields.
     */
    private String mHttpdnsErrHost;
    private int mHttpdnsErrCode;
    /**
     * Identifier of the task in its log records; nothing here derives it.
     */
    private String mTaskId;
    /**
     * The network's own DNS, its gateway and the gateway's DNS, as seen when the task ran.
     */
    private String mNetDns;
    private String mGateway;
    private String mGatewayDns;
    /**
     * Values are integers keyed by string. The getter returns the ConcurrentHashMap type itself,
     * so callers can use its atomic methods such as merge.
     */
    private final ConcurrentHashMap<String, Integer> mCdnerrorMap = new ConcurrentHashMap<>();
    /**
     * Per-part records keyed by string: the URL each part used, its result code and its average
     * speed.
     */
    private final Map<String, String> mPartUrlMap = new ConcurrentHashMap<>();
    private final Map<String, Integer> mPartResultMap = new ConcurrentHashMap<>();
    private final Map<String, Double> mPartAverageSpeedMap = new ConcurrentHashMap<>();
    /**
     * HTTPDNS edge IPs in the order they were added; duplicates are kept.
     */
    private final ArrayList<String> mHttpdnsEdgeIpList = new ArrayList<>();

    public int getLvsipErrCode() {
        return mLvsipErrCode;
    }

    public void setLvsipErrCode(int pLvsipErrCode) {
        mLvsipErrCode = pLvsipErrCode;
    }

    public String getLvsipErrHost() {
        return mLvsipErrHost;
    }

    public void setLvsipErrHost(String pLvsipErrHost) {
        mLvsipErrHost = pLvsipErrHost;
    }

    public String getLvsipUrl() {
        return mLvsipUrl;
    }

    public void setLvsipUrl(String pLvsipUrl) {
        mLvsipUrl = pLvsipUrl;
    }

    public String getConfigSerUrl() {
        return mConfigSerUrl;
    }

    public void setConfigSerUrl(String pConfigSerUrl) {
        mConfigSerUrl = pConfigSerUrl;
    }

    public boolean isUseLvsip() {
        return mUseLvsip;
    }

    public void setUseLvsip(boolean pUseLvsip) {
        mUseLvsip = pUseLvsip;
    }

    public int getConfigRetCode() {
        return mConfigRetCode;
    }

    public void setConfigRetCode(int pConfigRetCode) {
        mConfigRetCode = pConfigRetCode;
    }

    public boolean isFinished() {
        return mFinished;
    }

    public void setFinished(boolean pFinished) {
        mFinished = pFinished;
    }

    public DownloadParams getDownloadParams() {
        return mDownloadParams;
    }

    public void setDownloadParams(DownloadParams pDownloadParams) {
        mDownloadParams = pDownloadParams;
    }

    public ConfigParams getConfigParams() {
        return mConfigParams;
    }

    public void setConfigParams(ConfigParams pConfigParams) {
        mConfigParams = pConfigParams;
    }

    public String getErrorcdn() {
        return mErrorcdn;
    }

    public void setErrorcdn(String pErrorcdn) {
        mErrorcdn = pErrorcdn;
    }

    public String getSlowcdn() {
        return mSlowcdn;
    }

    public void setSlowcdn(String pSlowcdn) {
        mSlowcdn = pSlowcdn;
    }

    public boolean isRemovecdn() {
        return mRemovecdn;
    }

    public void setRemovecdn(boolean pRemovecdn) {
        mRemovecdn = pRemovecdn;
    }

    public boolean isUseHttpDns() {
        return mUseHttpDns;
    }

    public void setUseHttpDns(boolean pUseHttpDns) {
        mUseHttpDns = pUseHttpDns;
    }

    public double getPatchDlspeed() {
        return mPatchDlspeed;
    }

    public void setPatchDlspeed(double pPatchDlspeed) {
        mPatchDlspeed = pPatchDlspeed;
    }

    public String getHttpdnsResolvedIp() {
        return mHttpdnsResolvedIp;
    }

    public void setHttpdnsResolvedIp(String pHttpdnsResolvedIp) {
        mHttpdnsResolvedIp = pHttpdnsResolvedIp;
    }

    public String getUsedDnsips() {
        return mUsedDnsips;
    }

    public void setUsedDnsips(String pUsedDnsips) {
        mUsedDnsips = pUsedDnsips;
    }

    public String getHttpdnsErrHost() {
        return mHttpdnsErrHost;
    }

    public void setHttpdnsErrHost(String pHttpdnsErrHost) {
        mHttpdnsErrHost = pHttpdnsErrHost;
    }

    public int getHttpdnsErrCode() {
        return mHttpdnsErrCode;
    }

    public void setHttpdnsErrCode(int pHttpdnsErrCode) {
        mHttpdnsErrCode = pHttpdnsErrCode;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public void setTaskId(String pTaskId) {
        mTaskId = pTaskId;
    }

    public String getNetDns() {
        return mNetDns;
    }

    public void setNetDns(String pNetDns) {
        mNetDns = pNetDns;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String pGateway) {
        mGateway = pGateway;
    }

    public String getGatewayDns() {
        return mGatewayDns;
    }

    public void setGatewayDns(String pGatewayDns) {
        mGatewayDns = pGatewayDns;
    }

    /**
     * Returns the live map, so writes through it change this record.
     */
    public ConcurrentHashMap<String, Integer> getCdnerrorMap() {
        return mCdnerrorMap;
    }

    public Map<String, String> getPartUrlMap() {
        return mPartUrlMap;
    }

    public Map<String, Integer> getPartResultMap() {
        return mPartResultMap;
    }

    public Map<String, Double> getPartAverageSpeedMap() {
        return mPartAverageSpeedMap;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getHttpdnsEdgeIpList() {
        return mHttpdnsEdgeIpList;
    }

    public void addHttpdnsEdgeIp(String pIp) {
        mHttpdnsEdgeIpList.add(pIp);
    }
}

/*
 * Describes one download and carries its mutable retry state: the CDN entry of the ConfigParams in
 * use, the entries already given up on, and for a part its byte range and progress. getDownloadUrl
 * builds the request URL from the current entry, or from the target URL when there is no CDN list.
 * chooseAnother moves to another entry by weight. produceSegment clones the file into a part with
 * its own path and starting entry. hashCode covers only project, file id, suffix and path, so the
 * Dispatcher keys whole files and parts apart by their paths.
 */
package com.netease.download.downloader;

import android.text.TextUtils;

import com.netease.download.config.ConfigParams;
import com.netease.download.httpdns.DnsCache;
import com.netease.download.util.StrUtil;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * One file to download (or, with a part index, one byte range of it). Target type "patch" takes
 * its CDNs from the project's config, "list" saves targetUrl's body.
 */
public class DownloadParams {

    private final String mProjectId, mFileId, mUrlSuffix, mOverSea, mTargetType, mTargetUrl;
    private String mFilePath, mMd5;
    private final long mSize;
    private final boolean mRenew, mWifiOnly;
    private boolean mUiCallback, mInsideRestart;
    private DownloadListener mListener;
    private ConfigParams mConfigParams;
    /**
     * mCdnIndex indexes the CDN array. mPart is -1 for a whole file and the part number for a
     * part. mTotalPart is the file's part count.
     */
    private int mCdnIndex = 0, mPart = -1, mTotalPart = 1;
    /**
     * Indices already given up on. chooseAnother never picks them, and produceSegment passes them
     * on to each part.
     */
    private final Set<Integer> mTriedCdns = new HashSet<>();
    private long mSegmentStart, mSegmentEnd, mDownloadedSize;

    DownloadParams(String pProjectId, String pFileId, String pUrlSuffix, String pFilePath, String pMd5, long pSize,
                   String pOverSea, boolean pRenew, boolean pWifiOnly, boolean pUiCallback, String pTargetType,
                   String pTargetUrl, DownloadListener pListener) {
        mProjectId = pProjectId;
        mFileId = pFileId;
        mUrlSuffix = pUrlSuffix;
        mFilePath = pFilePath;
        mMd5 = pMd5;
        mSize = pSize;
        mOverSea = pOverSea;
        mRenew = pRenew;
        mWifiOnly = pWifiOnly;
        mUiCallback = pUiCallback;
        mTargetType = pTargetType;
        mTargetUrl = pTargetUrl;
        mListener = pListener;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public String getFileId() {
        return mFileId;
    }

    public String getUrlSuffix() {
        return mUrlSuffix;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getMd5() {
        return mMd5;
    }

    public void setMd5(String pMd5) {
        mMd5 = pMd5;
    }

    public long getSize() {
        return mSize;
    }

    public String getOverSea() {
        return mOverSea;
    }

    public String getDownloadTargetType() {
        return mTargetType;
    }

    public String getTargetUrl() {
        return mTargetUrl;
    }

    public DownloadListener getListener() {
        return mListener;
    }

    public boolean isRenew() {
        return mRenew;
    }

    public boolean isWifiOnly() {
        return mWifiOnly;
    }

    public boolean isUiCallback() {
        return mUiCallback;
    }

    public boolean isInsideRestart() {
        return mInsideRestart;
    }

    public void setInsideRestart(boolean pInsideRestart) {
        mInsideRestart = pInsideRestart;
    }

    public ConfigParams getConfigParams() {
        return mConfigParams;
    }

    public void setConfigParam(ConfigParams pConfigParams) {
        mConfigParams = pConfigParams;
    }

    /**
     * The same value as hashCode, which is the key the Dispatcher uses for tasks.
     */
    public int getCode() {
        return hashCode();
    }

    public boolean isParted() {
        return mPart >= 0;
    }

    public int getPart() {
        return mPart;
    }

    public int getTotalPart() {
        return mTotalPart;
    }

    public void setTotalPart(int pTotalPart) {
        mTotalPart = pTotalPart;
    }

    public long getSegmentStart() {
        return mSegmentStart;
    }

    public void setSegmentStart(long pSegmentStart) {
        mSegmentStart = pSegmentStart;
    }

    public long getSegmentEnd() {
        return mSegmentEnd;
    }

    public void setSegmentEnd(long pSegmentEnd) {
        mSegmentEnd = pSegmentEnd;
    }

    public long getDownloadedSize() {
        return mDownloadedSize;
    }

    public void setDownloadedSize(long pDownloadedSize) {
        mDownloadedSize = pDownloadedSize;
    }

    public boolean isValid() {
        // A list file needs only its URL and destination. A patch also needs project, file id,
        // suffix and a listener.
        if ("list".equals(mTargetType)) {
            return !TextUtils.isEmpty(mTargetUrl) && !TextUtils.isEmpty(mFilePath);
        }
        return !TextUtils.isEmpty(mProjectId) && !TextUtils.isEmpty(mFileId) && !TextUtils.isEmpty(mUrlSuffix)
                && !TextUtils.isEmpty(mFilePath) && null != mListener;
    }

    /** The current CDN entry of the config, or the target URL without one. */
    public String getUrlPrefix() {
        if (mConfigParams == null || !mConfigParams.hasCdnList()) {
            return null;
        }
        // mCdnIndex is only ever set to an index of the weights array, or to pIndex modulo the CDN
        // count.
        return mConfigParams.getCdnArray()[mCdnIndex];
    }

    /** CDN entry + file name, with the host swapped for an HTTPDNS address once one is cached. */
    public String getDownloadUrl() {
        String prefix = getUrlPrefix();
        String url = prefix == null ? mTargetUrl : prefix + mUrlSuffix;
        // Looks up a cached HTTPDNS unit by the URL's host. With no unit or no top IP, the plain
        // URL is returned.
        DnsCache.CacheUnit unit = DnsCache.getEdgeNodeCachedUnit(StrUtil.getDomainFromUrl(url));
        String ip = unit == null ? null : unit.getTopIpAddr();
        return ip == null ? url : StrUtil.replaceDomainWithIpAddr(url, ip, "/");
    }

    public String getDomainFromUrl() {
        String prefix = getUrlPrefix();
        return StrUtil.getDomainFromUrl(prefix == null ? mTargetUrl : prefix);
    }

    /**
     * Moves to the heaviest CDN not yet tried, first marking the current one as tried if asked.
     * False when none is left.
     */
    public synchronized boolean chooseAnother(boolean pDropCurrent) {
        if (mConfigParams == null || !mConfigParams.hasCdnList()) {
            return false;
        }
        // Marking before the scan keeps the current entry out of the choice. With false, the
        // current entry can win again if it is the heaviest untried one.
        if (pDropCurrent) {
            mTriedCdns.add(mCdnIndex);
        }
        int[] weights = mConfigParams.getWeights();
        int best = -1;
        for (int i = 0; i != weights.length; i++) {
            // The strict > keeps the lowest index among equal weights: weights {5, 9, 9} with
            // nothing tried picks index 1.
            if (!mTriedCdns.contains(i) && (best < 0 || weights[i] > weights[best])) {
                best = i;
            }
        }
        // Every index has been tried, so mCdnIndex stays where it was.
        if (best < 0) {
            return false;
        }
        mCdnIndex = best;
        return true;
    }

    /** Part pIndex of this file, bytes pStart..pEnd inclusive, first on CDN entry pIndex. */
    DownloadParams produceSegment(int pIndex, long pStart, long pEnd, DownloadListener pListener) {
        // Each part writes to its own file, the parent path plus "_" and the index, and never
        // calls back on the UI.
        DownloadParams part = new DownloadParams(mProjectId, mFileId, mUrlSuffix, mFilePath + "_" + pIndex, mMd5,
                mSize, mOverSea, mRenew, mWifiOnly, false, mTargetType, mTargetUrl, pListener);
        part.mConfigParams = mConfigParams;
        part.mInsideRestart = mInsideRestart;
        part.mPart = pIndex;
        part.mTotalPart = mTotalPart;
        part.mSegmentStart = pStart;
        part.mSegmentEnd = pEnd;
        // Copied so the part skips the entries the whole file already dropped.
        part.mTriedCdns.addAll(mTriedCdns);
        int count = mConfigParams == null || !mConfigParams.hasCdnList() ? 1 : mConfigParams.getCdnArray().length;
        // Spreads the parts over the entries. With 3 CDNs, part 4 starts on entry 1; without a CDN
        // list the count is 1 and every part starts at 0.
        part.mCdnIndex = pIndex % count;
        if (part.mTriedCdns.contains(part.mCdnIndex)) {
            // Passing false leaves mTriedCdns as it is, so the part moves to the heaviest untried
            // entry. If none is left, it stays on the tried one.
            part.chooseAnother(false);
        }
        return part;
    }

    /** Keyed on what names the file, so saved resume state finds the same task again. */
    @Override
    public int hashCode() {
        // Part index and range are left out, but a part's path carries its "_index" suffix, which
        // gives the part its own key.
        return Objects.hash(mProjectId, mFileId, mUrlSuffix, mFilePath);
    }

    @Override
    public String toString() {
        // Calls getDownloadUrl, so building this string reads the DNS cache.
        return "DownloadParams{fileId=" + mFileId + ", part=" + mPart + ", url=" + getDownloadUrl() + ", file="
                + mFilePath + ", segment=" + mSegmentStart + ".." + mSegmentEnd + ", size=" + mSize + "}";
    }
}

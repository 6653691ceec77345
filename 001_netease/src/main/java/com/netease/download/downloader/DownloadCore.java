package com.netease.download.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.netease.download.Const;
import com.netease.download.check.CheckTime;
import com.netease.download.config.ConfigParams;
import com.netease.download.config.DownloadConfigCore;
import com.netease.download.handler.CommonHandlerThread;
import com.netease.download.handler.Dispatcher;
import com.netease.download.httpdns.DnsCache;
import com.netease.download.httpdns.HttpDnsCore;
import com.netease.download.log.LogRecordDownloadStatus;
import com.netease.download.log.LogRecordThread;
import com.netease.download.network.NetUtil;
import com.netease.download.network.NetworkDealer;
import com.netease.download.network.NetworkStatus;
import com.netease.download.storage.StorageUtil;
import com.netease.download.util.HashUtil;
import com.netease.download.util.LogUtil;
import com.netease.download.util.SpUtil;
import com.netease.download.util.StrUtil;
import com.netease.ntunisdk.base.ReplacebyPatch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载
 */
public class DownloadCore {
    private static final String TAG = "DownloadCore";

    /**
     * Strong context handed to the config download; handlers and Dispatcher.startPart get the weak
     * mCtxRef instead.
     */
    private Context mContext = null;
    /**
     * Replaced with a fresh instance only when parts start, so log records written before that
     * carry the previous run's instance, or null on the first run.
     */
    private CheckTime mCheckTime;
    /**
     * Part params of the current split; interrupt(), mergeFiles() and delFiles() all read them, so
     * they are null until the first split is produced.
     */
    private DownloadParams[] mPartParams;
    /**
     * Created lazily, one on the main looper and one on the shared CommonHandlerThread looper;
     * mIsMainEvent picks between them per message.
     */
    private Handler mMainHandler, mThreadHandler;
    /**
     * Overwritten by every download, downloadPart and finishEarly call. InnerDownloadHandler reads
     * it when a message is handled, not when it is sent.
     */
    private DownloadListener mListener;
    /**
     * Set only by interrupt(); no code in this class clears it, so every later download or part on
     * this instance returns -2 at its entry check.
     */
    private boolean mInterrupted = false, mIsMainEvent;
    /**
     * Bytes that must be written since the last progress report before another one is sent; see
     * setReportThreshold for the cap.
     */
    private long mReportThreshold;
    private double mAverageSpeed = 0;
    private WeakReference<Context> mCtxRef;
    /**
     * Params of the most recent call; forceFinish() and ReqHandler act on these.
     */
    private DownloadParams mCacheParams;
    /**
     * Whole-file size, taken from Content-Length in the size probe or from pParams.getSize() for a
     * ranged request; 0 means unknown.
     */
    private long mTotalFileSize;
    /**
     * Content-Length of the latest part response, compared in processContent with the bytes the
     * part still needs.
     */
    private long mPartFileSize;
    /**
     * hashCode of the top-level params, used only in log lines.
     */
    private int mCode;
    /**
     * Receives one finish code per part; replaced by initWaiting() at each split, and each part
     * listener keeps the queue that existed when it was made.
     */
    private BlockingDeque<Integer> mWaitingQueue;
    private ReqHandler reqHandler = new ReqHandler();

    /**
     * Bytes written so far by each part, keyed by the part params' hashCode. It is static, so it
     * is shared by every instance, and countProgress sums it for the parent's progress.
     */
    private static Map<Integer, Long> sizeMap = new ConcurrentHashMap<>();

    /**
     * Start time of the current part transfer, used only for the elapsed-time log line.
     */
    private static long mUseTime = 0;

    /*
     * initialization work
     */
    private DownloadCore(Context pContext) {
        SpUtil.initialize(pContext);
        HttpDnsCore.initialize(pContext);
        mContext = pContext;
        setCtx(pContext);
    }

    /**
     * Sets up the log-record thread before the core exists, since download() posts to
     * LogRecordThread.getHandler().
     */
    public static DownloadCore newInstance(Context pContext) {
        LogRecordThread.init(pContext);
        return new DownloadCore(pContext);
    }

    /**
     * 阻塞方法。在同步线程中调用，可阻塞整个线程。
     *
     * @param pParams 下载参数
     * @return
     * @throws IOException
     */
    public int download(DownloadParams pParams) throws IOException {
        mCode = pParams.hashCode();

        // Must come before the private download, which immediately calls get(fileId) on this map.
        // Any earlier entry for the same file id is replaced.
        Dispatcher.getTaskParamsMap().put(pParams.getFileId(), new TaskParams());
        initData(pParams);
        int result = download(pParams, Const.Stage.NORMAL);
        if (0 == result) {
            LogUtil.stepLog("下载结束");
            //日志打印：下载成功
            Dispatcher.getTaskParamsMap().get(pParams.getFileId()).setFinished(true);
            LogUtil.stepLog("下载流程结束，下载成功，上传下载日志");
            LogRecordDownloadStatus logRecordDownloadStatus = LogRecordDownloadStatus.createInstance(pParams.getConfigParams(), pParams, mCheckTime, "finish", "UDT");
            LogRecordThread.getHandler().sendMessage(Message.obtain(LogRecordThread.getHandler(), 1, logRecordDownloadStatus));
            LogRecordThread.getHandler().sendMessage(Message.obtain(LogRecordThread.getHandler(), 2, pParams.getFileId()));
        } else {
            Dispatcher.getTaskParamsMap().get(pParams.getFileId()).setFinished(false);
            LogUtil.stepLog("下载流程结束，下载失败，上传下载日志");
            LogRecordDownloadStatus logRecordDownloadStatus = LogRecordDownloadStatus.createInstance(pParams.getConfigParams(), pParams, mCheckTime, "error", "UDT");
            LogRecordThread.getHandler().sendMessage(Message.obtain(LogRecordThread.getHandler(), 1, logRecordDownloadStatus));
            LogRecordThread.getHandler().sendMessage(Message.obtain(LogRecordThread.getHandler(), 2, pParams.getFileId()));
        }
        return result;
    }

    /**
     * Chooses the process-wide request and log IP lists from the overSea code. "0" selects the
     * China lists. "1" and "2" both select the oversea lists, and "2" also replaces URL_LOG. "-1"
     * or any other value leaves Const unchanged. These are static fields, so the choice also
     * applies to every later download.
     */
    public void initData(DownloadParams pParams) {
        String overSea = pParams.getOverSea();
        if (!"-1".equals(overSea)) {
            if ("0".equals(overSea)) {
                Const.setReqIpsForWs(Const.REQ_IPS_WS_CHINA);
                Const.REQ_IPS_FOR_LOG = Const.REQ_IPS_FOR_LOG_CHINA;
            } else if ("1".equals(overSea)) {
                Const.setReqIpsForWs(Const.REQ_IPS_WS_OVERSEA);
                Const.REQ_IPS_FOR_LOG = Const.REQ_IPS_FOR_LOG_OVERSEA;
            } else if ("2".equals(overSea)) {
                Const.setReqIpsForWs(Const.REQ_IPS_WS_OVERSEA);
                Const.REQ_IPS_FOR_LOG = Const.REQ_IPS_FOR_LOG_OVERSEA;
                Const.URL_LOG = "log-server.example";
            }
        }
    }

    /**
     * Logs every entry of the Dispatcher task map, key and value.
     */
    private void showMap() {
        for (Map.Entry<String, TaskParams> entry : Dispatcher.getTaskParamsMap().entrySet()) {
            LogUtil.i(TAG, "key=" + entry.getKey() + "  value=" + entry.getValue());
        }
    }

    /*
     * download file and return result code
     */
    private int download(DownloadParams pParams, final Const.Stage pStage) throws IOException {
        LogUtil.stepLog("下载");
        Dispatcher.getTaskParamsMap().get(pParams.getFileId()).setDownloadParams(pParams);
        if (null == pParams || !pParams.isValid()) {
            LogUtil.e(TAG, "invalid download params");
            // finishEarly runs only at the top level so the listener hears the failure once;
            // nested retries return the bare code.
            return Const.Stage.NORMAL == pStage ? finishEarly(pParams, -4, false) : -4;
        }
        // Key for every SpUtil entry of this file ("size", "md5", "total_part", "time") and the
        // hashCode carried in finish messages.
        final int code = pParams.hashCode();
        LogUtil.i(TAG, "download params(" + mCode + ") = " + pParams + ", pStage=" + pStage + ", code=" + code);
        if (isInterrupted()) {
            LogUtil.w(TAG, "download is interrupted(" + code + ") before action");
            return Const.Stage.NORMAL == pStage ? finishEarly(pParams, -2, false) : -2;
        }
        // These shared fields decide which listener and which looper the handler uses for this
        // run's messages.
        setListener(pParams.getListener());
        setIsMainEvent(pParams.isUiCallback());
        setCacheParams(pParams);

        // Size stored by the last successful merge; 0 when there was none.
        long lastSize = SpUtil.getInstance().getLong(code, "size", 0);
        String md5 = null;

        File dlFile = new File(pParams.getFilePath()); // final file
        LogUtil.i(TAG, "配置文件名字=" + dlFile.getAbsolutePath());
        // A non-renew run skips the network when every test holds. The stored size must equal the
        // file length. The caller's size must be unknown (≤0) or equal. The stored MD5 must match
        // the freshly computed one, case-insensitively. The caller's MD5 must be empty, equal, or
        // "NotMD5". Example: a 1000-byte file with stored size 1000, caller size 0, matching
        // stored MD5 and empty caller MD5 finishes with code 0 at once.
        if (!pParams.isRenew() && dlFile.exists()) {

            md5 = HashUtil.calculateHash("MD5", pParams.getFilePath());
            String existMd5 = SpUtil.getInstance().getString(code, "md5", null);
            String passMd5 = pParams.getMd5();
            long passSize = pParams.getSize();
            if (lastSize == dlFile.length() && (0 >= passSize || passSize == lastSize) && null != existMd5 && existMd5.equalsIgnoreCase(md5) && (TextUtils.isEmpty(passMd5) || existMd5.equalsIgnoreCase(passMd5) || "NotMD5".equals(passMd5))) {
                LogUtil.i(TAG, "sendFinishMsg  md511=" + md5);
                ((InnerDownloadHandler) getSelectedHandler()).sendFinishMsg(0, lastSize,
                        null == md5 ? pParams.getMd5() : md5, code, false, pParams.getUrlSuffix(), pParams.getFilePath());
                LogUtil.i(TAG, "config file exist");
                return 0;
            }
        }
        // Clearing the stored hash before any new bytes arrive keeps a half-finished run from
        // passing the completeness check; the merge below stores the new one.
        SpUtil.getInstance().setString(code, "md5", null, true);
        setTotalFileSize(0);
        // Config is cached per project, so the Const IP lists and log URL below are only
        // reassigned when a fetch actually happens.
        ConfigParams configParams = ConfigParams.getCacheByProjectId(pParams.getProjectId());
        if (null == configParams) {
            LogUtil.i(TAG, "download config file");
            LogRecordDownloadStatus logRecordDownloadStatus = LogRecordDownloadStatus.createInstance(configParams, pParams, mCheckTime, "start", "CFG");
            LogRecordThread.getHandler().sendMessage(Message.obtain(LogRecordThread.getHandler(), 1, logRecordDownloadStatus));
            configParams = DownloadConfigCore.downloadConfig(pParams.getProjectId(), null, mContext, pParams);
            //只有普通模式才处理该文件
            if ("list".equals(pParams.getDownloadTargetType())) {
                if (null == configParams) {
                    return finishEarly(pParams, 1, false);
                }
                // DownloadConfigCore told the listener; the Dispatcher hears it here.
                Dispatcher.getInstance().finish(0, code, false);
                return 0;
            }
            if (configParams == null) {
                logRecordDownloadStatus = LogRecordDownloadStatus.createInstance(configParams, pParams, mCheckTime, "error", "CFG");
                LogRecordThread.getHandler().sendMessage(Message.obtain(LogRecordThread.getHandler(), 1, logRecordDownloadStatus));
                return Const.Stage.NORMAL == pStage ? finishEarly(pParams, -7, false) : -7;
            }
            logRecordDownloadStatus = LogRecordDownloadStatus.createInstance(configParams, pParams, mCheckTime, "finish", "CFG");
            LogRecordThread.getHandler().sendMessage(Message.obtain(LogRecordThread.getHandler(), 1, logRecordDownloadStatus));
            Dispatcher.getTaskParamsMap().get(pParams.getFileId()).setConfigParams(configParams);

            // Replaces the process-wide request IPs and log endpoint with the config's values,
            // overriding what initData chose.
            ArrayList<String[]> ips = new ArrayList<>();
            ips.add(configParams.getLvsipArray());
            Const.REQ_IPS_FOR_WS = ips;
            Const.REQ_IPS_FOR_LOG = configParams.getReportIpArray();
            Const.URL_LOG = StrUtil.getDomainFromUrl(configParams.getReportUrl());
        }

        //在这里进行patch相关操作,更新时配置参数
        LogUtil.i(TAG, "file type=" + pParams.getDownloadTargetType());
        // Only patch targets get the config attached to their params here; this call expects
        // getDownloadTargetType() to be non-null.
        if (pParams.getDownloadTargetType().equals("patch")) {
            LogUtil.i(TAG, "choose url");
            pParams.setConfigParam(configParams);
        }

        /*
         * get remote file size if absent
         */
        NetworkDealer<Boolean> getSizeDealer = new NetworkDealer<Boolean>() {
            @Override
            public Boolean processContent(InputStream pInputStream) throws Exception {
                return true;
            }

            @Override
            public void processHeader(Map<String, List<String>> pHeader, int pCode, String resUrl) {
                LogUtil.i(TAG, "(" + code + ")processHeader=" + pHeader + ", hashCode=" + pCode + ", resUrl=" + resUrl);
                long totalSize = DownloadCore.this.getContentLength(pHeader);
                JSONObject data = new JSONObject();//onStart
                try {
                    data.put("size", totalSize);
                    data.put("filename", pParams.getUrlSuffix());
                    data.put("md5", pParams.getMd5());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((InnerDownloadHandler) getSelectedHandler()).sendStartMsg(data);
                DownloadCore.this.setTotalFileSize(totalSize);

                if (200 != pCode) { // request error occurs

                    /*** 上传异常的cdn**/
                    String errorCDN = Dispatcher.getTaskParamsMap().get(pParams.getFileId()).getErrorcdn();
                    String cdnChannel = StrUtil.getCdnChannel(pParams.getDownloadUrl());
                    StringBuffer errorCDNBuffer = new StringBuffer();
                    if (null != errorCDN) {
                        errorCDNBuffer.append(errorCDN).append(",");
                    }
                    errorCDNBuffer.append(cdnChannel);
                    Dispatcher.getTaskParamsMap().get(pParams.getFileId()).setErrorcdn(errorCDNBuffer.toString());

                    ConcurrentHashMap<String, Integer> cdnErrorCodeMap = null;
                    TaskParams task = Dispatcher.getTaskParamsMap().get(pParams.getFileId());
                    if (task != null) {
                        cdnErrorCodeMap = task.getCdnerrorMap();
                    }
                    // containsKey keeps only the first error code per channel; later failures of
                    // the same channel do not overwrite it.
                    if (null != cdnErrorCodeMap && !cdnErrorCodeMap.containsKey(cdnChannel)) {
                        cdnErrorCodeMap.put(cdnChannel, pCode);
                    }
                }
            }

        };

        // Stays 1 when doHttpReq throws, so an exception counts as a failed request; 0 is the
        // success value tested below.
        int reqCode = 1;
        Map<String, String> header = new HashMap<>();
        // The real domain goes in Host so a request made to an IP still names the site. When the
        // URL's host is itself an IP, Host is replaced with the CDN-index name that DnsCache maps
        // to that IP and domain.
        header.put("Host", pParams.getDomainFromUrl());

        String downloadUrl = pParams.getDownloadUrl();
        if (StrUtil.isIpAddrDomain(downloadUrl)) {
            String domain = pParams.getDomainFromUrl();
            String cdnIndex = DnsCache.getCdnIndex(StrUtil.getDomainFromUrl(downloadUrl), pParams.getDomainFromUrl());
            String cdnIndexUrl = StrUtil.getCdnIndexUrl(cdnIndex, domain);
            header.put("Host", cdnIndexUrl);
        }

        // A ranged request (start or end set) trusts the caller's size and skips the probe; with
        // size 0, the split below uses that 0.
        if (0 < pParams.getSegmentStart() || 0 < pParams.getSegmentEnd()) {
            JSONObject data = new JSONObject();
            try {
                data.put("size", pParams.getSize());
                data.put("filename", pParams.getUrlSuffix());
                data.put("md5", pParams.getMd5());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((InnerDownloadHandler) getSelectedHandler()).sendStartMsg(data);
            setTotalFileSize(pParams.getSize());
        } else {
            try {
                LogRecordDownloadStatus logRecordDownloadStatus = LogRecordDownloadStatus.createInstance(configParams, pParams, mCheckTime, "start", "UDT");
                LogRecordThread.getHandler().sendMessage(Message.obtain(LogRecordThread.getHandler(), 1, logRecordDownloadStatus));
                LogUtil.stepLog("获取文件大小");
                if (header != null) {
                    LogUtil.i(TAG, "获取大小，请求的header host=" + header.get("Host"));
                }
                reqCode = NetUtil.doHttpReq(pParams.getDownloadUrl(), null, "GET", header, getSizeDealer);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A second probe runs when the first yielded no size, because it threw or the response
            // had no numeric Content-Length.
            if (0 == getTotalFileSize()) {
                reqCode = NetUtil.doHttpReq(pParams.getDownloadUrl(), null, "GET", header, getSizeDealer);
            }
            LogUtil.i("wuln\t", "获取文件大小的返回码=" + reqCode);


            // Checked against the probed size. Code 5 is reported and returned at every stage, not
            // just NORMAL, and lastSize here is the size stored before this run.
            if (!StorageUtil.canStore(pParams.getFilePath(), getTotalFileSize())) { // space not enough
                LogUtil.i(TAG, "onfinish SpaceNotEnough md5=" + md5);
                ((InnerDownloadHandler) getSelectedHandler()).sendFinishMsg(5,
                        lastSize, null == md5 ? pParams.getMd5() : md5, code, false, pParams.getUrlSuffix(), pParams.getFilePath());
                return 5;
            }

            // The size is wrong when it is not positive, or when the caller gave a size that
            // differs. Example: caller size 2048 and Content-Length 2000 make sizeCorrect false,
            // so a reqCode of 0 becomes 2; a reqCode of 1 stays 1.
            boolean sizeCorrect = true;
            LogUtil.i(TAG, "params size()=" + pParams.getSize() + ", getTotalFileSize()=" + getTotalFileSize());
            if (0 >= getTotalFileSize() || (0 < pParams.getSize() && pParams.getSize() != getTotalFileSize())) {  // incorrect size
                sizeCorrect = false;
            }
            if (!sizeCorrect && 1 != reqCode) {
                reqCode = 2;
            }

            LogUtil.i(TAG, "reqCode=" + reqCode + ", sizeCorrect=" + sizeCorrect);
            // Success or an interrupt falls through to the split; everything else enters the retry
            // ladder below.
            if (0 == reqCode && sizeCorrect || isInterrupted()) {

            } else if (!isInterrupted()) { // size not correct
                LogUtil.i(TAG, "non-consistent size");
                // retry
                if (pParams.chooseAnother(true)) {
                    LogUtil.i(TAG, "choose other part");
                    LogUtil.stepLog("切换分片");
                    pParams.setInsideRestart(true);
                    reqCode = download(pParams, Const.Stage.OTHER_SEG_USED);
                } else {
                    LogUtil.i(TAG, "切换httpdns之前，overSea=" + pParams.getOverSea() + ", 条件1=" + !"1".equals(pParams.getOverSea()) + ", 条件2=" + !"2".equals(pParams.getOverSea()));
                    if (!"1".equals(pParams.getOverSea()) && !"2".equals(pParams.getOverSea())) {
                        LogUtil.stepLog("切换httpdns");
                        Dispatcher.getTaskParamsMap().get(pParams.getFileId()).setUseHttpDns(true);
                        String domain = pParams.getDomainFromUrl();
                        DnsCache.CacheUnit unit = DnsCache.getEdgeNodeCachedUnit(domain);
                        if (null == unit) {
                            LogUtil.stepLog("切换httpdns 主干道");
                            if (0 == HttpDnsCore.reqIpAddrs(pParams.getFileId(), domain)) {
                                // retry, use httpdns
                                LogUtil.stepLog("获取httpdns服务器目标ip");
                                // These two calls come in order: the HTTP DNS server's IP first,
                                // then the CDN target IP resolved through it, before the download
                                // is rerun.
                                HttpDnsCore.reqTargetHttpdnsIp(pParams.getFileId(), domain);
                                LogUtil.stepLog("通过httpdns服务器目标ip，解析源url");
                                HttpDnsCore.reqCdnTargetIp(pParams.getFileId(), domain);
                                pParams.setInsideRestart(true);
                                reqCode = download(pParams, Const.Stage.OTHER_IP_USED);
                            } else {
                                if (reqCode == 0) {
                                    reqCode = 2;
                                } else {
                                    reqCode = 1;
                                }
                            }
                        } else {

                            if (!unit.changeIpAddr()) {
                                LogUtil.stepLog("切换httpdns 次干道");
                                pParams.setInsideRestart(true);
                                reqCode = download(pParams, Const.Stage.OTHER_IP_USED);
                            }
                        }
                    }

                }

                // Nested retries stayed silent because of their stage, so this is the run's only
                // finish message, whether the retry succeeded or not.
                if (Const.Stage.NORMAL == pStage) {             // retry failed, return not success
                    LogUtil.i(TAG, "onfinish sendFinishMsg md5444=" + md5);
                    // A retry that succeeded has saved the file's size since lastSize was read.
                    lastSize = SpUtil.getInstance().getLong(code, "size", 0);

                    ((InnerDownloadHandler) getSelectedHandler()).sendFinishMsg(reqCode, lastSize, null == md5 ? pParams.getMd5() : md5, code, false, pParams.getUrlSuffix(), pParams.getFilePath());
                }
                return reqCode;
            }
        }

        /*
         * produce segment params
         */
        int totalPart = (int) SpUtil.getInstance().getLong(code, "total_part", 0);

        if (0 == totalPart) {
            totalPart = Math.max(1, configParams.getCdnArray().length);
        }
        LogUtil.i(TAG, "下载线程数:" + totalPart);
        if (getTotalFileSize() <= configParams.getSplitThreshold()) {
            LogUtil.i(TAG, "getTotalFileSize()=" + getTotalFileSize() + ", configParams.getSplitThreshold()=" + configParams.getSplitThreshold() + ", pStage" + pStage.toString());
            totalPart = 1;
        }
        pParams.setTotalPart(totalPart);
        SpUtil.getInstance().setLong(pParams.hashCode(), "total_part", totalPart, true);
        LogUtil.stepLog("分片大小划分, 将要下载的大小=" + getTotalFileSize());
        // Each download gets its own queue, kept by its parts' listeners, so every code of its
        // parts (a forced -3 too) lands there and none in a later download's queue.
        initWaiting();
        // Must follow initWaiting(), because each part listener captures mWaitingQueue when
        // produceSegmentParams creates it.
        setPartParams(produceSegmentParams(pParams, getTotalFileSize()));
        LogUtil.i(TAG, "参数个数=" + (getPartParams() == null ? 0 : getPartParams().length));

        // A new CheckTime for each transfer, so the speed reported below covers only the part
        // downloads.
        mCheckTime = CheckTime.newInstance();
        mUseTime = System.currentTimeMillis();
        /*
         *   start part download
         */
        Dispatcher.getInstance().startPart(getCtxRef().get(), getPartParams());
        boolean result = true;
        int resultCode = 0;
        int[] resultCodes = new int[getPartParams().length];
        // Takes one code per part in arrival order, not part order, blocking until each part's
        // listener has posted.
        for (int i = 0; i != getPartParams().length; i++) {
            resultCodes[i] = waitFinish();
            LogUtil.i(TAG, i + "=" + resultCodes[i]);
            // True only if every part returned 0.
            result = result && 0 == resultCodes[i];
            LogUtil.i(TAG, "result=" + result);
        }
        LogUtil.i(TAG, "下载耗时=" + (System.currentTimeMillis() - mUseTime));
        mCheckTime.mark(pParams.getSize());
        mCheckTime.calculate();

        // Picks the first non-zero code that is not -1; a -1 is kept only when no other failure
        // follows it. Example: codes [0, -1, 7] give 7; [-1, -1] give -1.
        if (!result) { // some part failed
            for (int partCode : resultCodes) {
                if (0 != partCode) {
                    resultCode = partCode;
                    if (-1 != partCode) { // use first non-success code
                        break;
                    }
                }
            }
        } else { // all success, maybe not all md5 correct
            LogUtil.stepLog("合并文件");
            // Only when every part succeeded are the parts joined into the final file; a failed
            // merge makes result false while resultCode stays 0.
            result = mergeFiles(dlFile);
        }

        // On success the hash, size and time of the joined file are stored. total_part is reset to
        // 0 so the next run chooses its split afresh. The part files are then deleted.
        if (result) {
            LogUtil.stepLog("计算合并文件的md5");
            md5 = HashUtil.calculateHash("MD5", dlFile.getPath());
            LogUtil.i(TAG, "接入方传入的md5=" + pParams.getMd5() + ", 最后合并文件的md5=" + md5 + ", 最后合并文件的大小=" + dlFile.length());
            SpUtil.getInstance().setString(code, "md5", md5, false);
            SpUtil.getInstance().setLong(code, "size", dlFile.length(), false);
            SpUtil.getInstance().setLong(code, "total_part", 0, false);
            SpUtil.getInstance().setLong(code, "time", System.currentTimeMillis(), true);
            delFiles();
        }
        // A null or "NotMD5" caller hash skips the check; otherwise the match is exact and
        // case-sensitive, unlike the case-insensitive check at the start.
        boolean md5Correct = null == pParams.getMd5() || "NotMD5".equals(pParams.getMd5()) || (null != md5 && md5.equals(pParams.getMd5()));

        LogUtil.i("wuln", "大任务的中断情况=" + isAnyInterrupted(resultCodes));
        // A failed run with no interrupted part is rerun once per available CDN at RE_DOWNLOAD.
        // That rerun sends its own finish message, so this level returns its code without
        // reporting.
        if (!result && (!isAnyInterrupted(resultCodes))) {
            if (pParams.chooseAnother(true)) {
                LogUtil.i("wuln", "走到了这里,进行了一次重新下载");
                pParams.setInsideRestart(true);
                reqCode = download(pParams, Const.Stage.RE_DOWNLOAD);
                return reqCode;
            }
        }

        // Reads back the size just stored, or the previous one if this run did not finish, for the
        // finish message.
        lastSize = SpUtil.getInstance().getLong(code, "size", 0);
        LogUtil.i(TAG, "文件md5是否正确=" + md5Correct);
        // All parts and the merge succeeded, but the hash differs from the caller's, so the result
        // is 3.
        if (0 == resultCode && !md5Correct) {
            resultCode = 3;
        }
        // NORMAL and RE_DOWNLOAD report here. When RE_DOWNLOAD is nested, the NORMAL level above
        // already returned at the rerun, so the listener still hears one finish.
        if (Const.Stage.NORMAL == pStage || Const.Stage.RE_DOWNLOAD == pStage) {
            LogUtil.i(TAG, "onfinish sendFinishMsg md5555=" + md5);

            ((InnerDownloadHandler) getSelectedHandler()).sendFinishMsg(resultCode, lastSize, null == md5 ? pParams.getMd5() : md5, code, false, pParams.getUrlSuffix(), pParams.getFilePath());
        }
        LogUtil.i(TAG, "final download result=" + resultCode);
        long downloadedSize = 0;
        // For patch targets the part lengths (end + 1 − start) are summed into segmentEnd; other
        // targets get 0 there. Example: parts 0–499 and 500–999 give 1000.
        if ("patch".equals(pParams.getDownloadTargetType())) {
            DownloadParams[] partParams = getPartParams();
            if (partParams != null && partParams.length > 0) {
                for (DownloadParams param : partParams) {
                    downloadedSize = downloadedSize + param.getSegmentEnd() + 1 - param.getSegmentStart();
                }
            }
        }
        pParams.setSegmentEnd(downloadedSize);
        pParams.setDownloadedSize(getTotalFileSize());
        // The average speed of the part transfer is recorded on the task for reporting.
        Dispatcher.getTaskParamsMap().get(pParams.getFileId()).setPatchDlspeed(mCheckTime.getAverageSpeed());

        DnsCache.CacheUnit unit = DnsCache.getEdgeNodeCachedUnit(pParams.getDomainFromUrl());
        if (null != unit) {
            StringBuffer errorHost = new StringBuffer();
            if (unit.getIndex() != unit.getIpAddrListSize() && unit.getIndex() > 0 && unit.getIndex() < unit.getIpAddrListSize()) {
                String[] pIpAddrList = unit.getIpAddrList();
                for (int i = 0; i < unit.getIndex(); i++) {
                    errorHost.append(pIpAddrList[i]).append(",");
                }
            }
        }
        return resultCode;
    }

    /*
     * download part file
     */
    public int downloadPart(final DownloadParams pParams) {
        return downloadPart(pParams, Const.Stage.NORMAL);
    }

    /**
     * Retries through another CDN and then HTTP DNS, as download does. Only the NORMAL call
     * reports; nested stages return their code as soon as the retry ends.
     */
    private int downloadPart(final DownloadParams pParams, final Const.Stage pStage) {
        LogUtil.stepLog("分片下载");
        // Records the URL this attempt uses under "<cdnIndex>svr_ip", so a retry on the same index
        // overwrites the entry.
        Dispatcher.getTaskParamsMap().get(pParams.getFileId()).getPartUrlMap().put((StrUtil.getCdnIndex(pParams.getDownloadUrl()) + "svr_ip"), pParams.getDownloadUrl());
        if (null == pParams || !pParams.isValid()) {
            LogUtil.e(TAG, "invalid downloadPart params");
            return Const.Stage.NORMAL == pStage ? finishEarly(pParams, -4, true) : -4;
        }
        final int code = pParams.hashCode();
        LogUtil.i(TAG, "part index=" + pParams.getPart() + ", " + "downloadPart params(" + code + ")= " + pParams);
        LogUtil.i(TAG, "downloadPart stage(" + code + ")= " + pStage);
        if (isInterrupted()) {
            LogUtil.w(TAG, "downloadPart is interrupted(" + code + ") before action");
            return Const.Stage.NORMAL == pStage ? finishEarly(pParams, -2, true) : -2;
        }
        setListener(pParams.getListener());
        // Part messages always go to the shared handler thread, never the main looper.
        setIsMainEvent(false); // default
        setCacheParams(pParams);
        final String fileTmpPath = pParams.getFilePath() + "_tmp";
        File dlFileTmp = new File(fileTmpPath); // part file
        File dlFile = new File(pParams.getFilePath()); // final file for compare

        // Only the first attempt of a renew run discards earlier data. Inside restarts keep the
        // tmp file so they can resume from its length.
        if (pParams.isRenew() && !pParams.isInsideRestart()) {
            if (dlFileTmp.exists()) {
                dlFileTmp.delete();
            }
            if (dlFile.exists()) {
                dlFile.delete();
            }
        }
        // Makes sure the parent folder and the tmp file exist; a failed create is only logged.
        if (!dlFileTmp.getParentFile().exists()) {
            dlFileTmp.getParentFile().mkdirs();
        }
        try {
            dlFileTmp.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!dlFileTmp.exists()) {
            LogUtil.i(TAG, "文件生成异常，文件名字=" + fileTmpPath);
        }

        // Bytes already on disk for this part, which become the resume offset.
        long lastSize = dlFileTmp.length();
        LogUtil.i(TAG, "文件名=" + fileTmpPath + ",code=" + pParams.getCode() + "之前下载好的文件的大小=" + lastSize);
        String md5 = null;

        // A finished part file is reused when its stored MD5 matches and its length equals the
        // segment length. Example: segment 0–999 needs 1000 bytes. sizeMap is filled so the
        // parent's progress counts it.
        if ((!pParams.isRenew() || pParams.isInsideRestart())
                && dlFile.exists()) {
            md5 = HashUtil.calculateHash("MD5", pParams.getFilePath());
            String existMd5 = SpUtil.getInstance().getString(code, "md5", null);
            if (null != existMd5 && existMd5.equalsIgnoreCase(md5) && dlFile.length() == (pParams.getSegmentEnd() - pParams.getSegmentStart() + 1)) {   // same md5 found
                sizeMap.put(code, dlFile.length());
                LogUtil.i(TAG, "sendFinishMsg  md522=" + md5);
                ((InnerDownloadHandler) getSelectedHandler()).sendFinishMsg(0, dlFile.length(), null == md5 ? pParams.getMd5() : md5, code, true, pParams.getUrlSuffix(), pParams.getFilePath());
                LogUtil.i(TAG, "part(" + code + ") already downloaded. " + pParams);
                return 0;
            }
        }
        SpUtil.getInstance().setString(code, "md5", null, true);

        /*
         * set request params
         */
        Map<String, String> header = new HashMap<>();
        SpUtil.getInstance().getLong(code, "time", 0);
        LogUtil.i(TAG, "lastSize=" + lastSize + "  act fileSize=" + dlFileTmp.length() + ", pParams.getPart()=" + pParams.getPart());
        // The resume offset goes back to 0 on a fresh renew, a missing tmp file, or a tmp file
        // shorter than the recorded offset.
        if ((pParams.isRenew() && !pParams.isInsideRestart()) || !dlFileTmp.exists() || dlFileTmp.length() < lastSize) {
            LogUtil.i(TAG, "是否重新下载=" + pParams.isRenew() + "是否内部启动的下载=" + pParams.isInsideRestart() + ", 文件是否已经存在=" + dlFileTmp.exists() + ", 文件大小是否异常=" + (dlFileTmp.length() < lastSize));
            lastSize = 0;
        }
        // The requested start is the segment start plus the bytes already held. Example: segment
        // start 5000 with 1200 bytes in tmp gives START 6200. END is sent only when the segment
        // spans more than one byte.
        long size = lastSize + pParams.getSegmentStart();
        header.put("START", size + "");

        LogUtil.i(TAG, "新的头部位置=" + header.get("START") + ", size=" + size + ", pParams.getPart()=" + pParams.getPart() + ", pParams.getCode()=" + pParams.getCode());
        if (pParams.getSegmentEnd() > pParams.getSegmentStart()) {
            header.put("END", String.valueOf(pParams.getSegmentEnd()));
            LogUtil.i(TAG, "新的尾部位置=" + header.get("END"));
        }
        LogUtil.d(TAG, "(" + code + ")header=" + header);
        // One report per 1/500 of the segment. Example: a 10,000,000-byte segment reports every
        // 20,000 bytes.
        setReportThreshold((pParams.getSegmentEnd() - pParams.getSegmentStart()) / 500);
        final ConfigParams configParams = ConfigParams.getCacheByProjectId(pParams.getProjectId());
        final CheckTime checkTime = CheckTime.newInstance();

        /*
         * download started
         */
        NetworkDealer<Boolean> dealer = new NetworkDealer<Boolean>() {
            @Override
            public Boolean processContent(InputStream pInputStream) throws Exception {
                LogUtil.stepLog("分片下载返回，InputStream数据流处理，URL=" + pParams.getDownloadUrl());
                boolean fileOpResult = true;
                long lastReportSize = 0;
                boolean shouldRemove = false;
                byte[] buffer = new byte[16384];
                int bytesRead;
                // Rebuilt from the START header so it matches the offset actually requested.
                long lastSize = Long.parseLong(header.get("START")) - pParams.getSegmentStart();
                long partSize = pParams.getSegmentEnd() - pParams.getSegmentStart() + 1;
                long realSize = getPartFileSize();
                LogUtil.i("wuln", "realSize=" + realSize + ", partSize - lastSize=" + (partSize - lastSize) + ", partSize=" + partSize + ", lastSize=" + lastSize);
                // Writes only when the response length equals the bytes still needed. Example: a
                // 1000-byte part holding 200 bytes expects 800; any other length returns false
                // without writing.
                if (realSize == partSize - lastSize) {
                    //创建缓存文件
                    LogUtil.i(TAG, "分片文件路径=" + fileTmpPath);
                    // In "rwd" mode each write of file content is committed to the device before
                    // write() returns, so a killed process leaves a tmp length that can be
                    // resumed.
                    RandomAccessFile randomAccessFile = new RandomAccessFile(fileTmpPath, "rwd");
                    //开始缓存文件
                    randomAccessFile.seek(lastSize);// 将文件写入到lastSize之后
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(pInputStream);
                    final long l1 = 10 * 1024 * 1024 / pParams.getTotalPart();
                    final String md5 = pParams.getMd5();
                    final String urlSuffix = pParams.getUrlSuffix();
                    // Leaves the loop on interrupt, end of stream, network status 0, or a slow CDN
                    // that should be dropped.
                    while (!isInterrupted()) {
                        bytesRead = bufferedInputStream.read(buffer);
                        if (bytesRead == -1 || NetworkStatus.getNetStatus() == 0) {
                            break;
                        }
                        randomAccessFile.write(buffer, 0, bytesRead);
                        lastSize += bytesRead;
                        // 记录已经写入磁盘的文件大小
                        sizeMap.put(code, lastSize);
                        checkTime.mark(bytesRead);

                        checkTime.calculate();
                        /*** 汇报进度 **/
                        if (lastSize - lastReportSize >= getReportThreshold() || lastSize >= partSize) {
                            lastReportSize = lastSize;
                            try {
                                JSONObject data = new JSONObject();
                                data.put("bytes", lastSize);
                                data.put("filename", urlSuffix);
                                data.put("md5", pParams.getMd5());
                                ((InnerDownloadHandler) getSelectedHandler()).sendProgressMsg(data);
                            } catch (Exception e) {
                                //don't care.
                            }
                        }
                        // checkTime decides from this part's measured speed and the config whether
                        // the CDN counts as slow. A channel that is not a plain number is then
                        // added to the task's slowcdn string.
                        boolean isSlowCdn = checkTime.check(pParams.getFileId(), configParams);
                        //处理慢cdn
                        if (isSlowCdn) {
                            /*** 上传慢速的cdn**/
                            String slowCdnChannel = StrUtil.getCdnChannel(pParams.getDownloadUrl());
                            if (!StrUtil.isNumeric(slowCdnChannel)) {
                                String slowCDN = Dispatcher.getTaskParamsMap().get(pParams.getFileId()).getSlowcdn();
                                StringBuffer slowCDNBuffer = new StringBuffer();
                                if (slowCDN != null && !slowCDN.contains(slowCdnChannel)) {
                                    slowCDNBuffer.append(slowCDN).append(",");
                                }
                                slowCDNBuffer.append(slowCdnChannel);
                                Dispatcher.getTaskParamsMap().get(pParams.getFileId()).setSlowcdn(slowCDNBuffer.toString());
                            }
                            // Dropping the CDN needs a named host (not an IP), a config and a CDN
                            // list to switch to; otherwise the slow part carries on.
                            if (null != configParams && isSlowCdn && !StrUtil.isIpAddrDomain(pParams.getDownloadUrl()) && configParams.hasCdnList()) {
                                shouldRemove = true;
                            } else {
                                shouldRemove = false;
                            }

                            if (shouldRemove) {
                                break;
                            }
                        }
                    }
                    randomAccessFile.close();

                    // An interrupt or lost network returns false, and the bytes already written
                    // stay in tmp for the next resume.
                    if (!isInterrupted() && NetworkStatus.getNetStatus() != 0) {
                    } else {
                        LogUtil.w(TAG, "downloadPart is interrupted(" + code + ") in processContent");
                        return false;
                    }
                    if (shouldRemove) {
                        LogUtil.w(TAG, "(" + code + ")channel removed: " + pParams);
                        return false;
                    }

                    LogUtil.d(TAG, "(" + code + ")read all");
                    // The tmp file replaces any old part file by deleting it and renaming. The new
                    // MD5 is stored only when both steps succeed, which is what the reuse check
                    // above looks for.
                    if (dlFile.exists()) {
                        fileOpResult = dlFile.delete();
                        LogUtil.d(TAG, "(" + code + ")del original file: " + fileOpResult);
                    }
                    if (fileOpResult) {
                        fileOpResult = dlFileTmp.renameTo(dlFile);
                        LogUtil.d(TAG, "(" + code + ")rename file: " + fileOpResult + ", pParams.getPart()=" + pParams.getPart());
                    }
                    if (fileOpResult) {
                        String tmp = HashUtil.calculateHash("MD5", pParams.getFilePath());
                        SpUtil.getInstance().setString(code, "md5", tmp, true);
                    }
                    return fileOpResult;
                } else {
                    return false;
                }
            }

            @Override
            public void processHeader(Map<String, List<String>> pHeader, int pCode, String resUrl) {
                LogUtil.d(TAG, "(" + code + ")downloadPart-processHeader: " + pHeader + ", hashCode=" + pCode);
                long contentLength = DownloadCore.this.getContentLength(pHeader);
                DownloadCore.this.setPartFileSize(contentLength);

                Dispatcher.getTaskParamsMap().get(pParams.getFileId()).getPartResultMap().put((StrUtil.getCdnIndex(pParams.getDownloadUrl()) + "retcode"), pCode);
            }

        };
        // Stays 1 if doHttpReq throws.
        int reqCode = 1;
        header.put("Host", pParams.getDomainFromUrl());
        try {
            String url = pParams.getDownloadUrl();
            LogUtil.i(TAG, "分片下载，url=" + pParams.getDownloadUrl() + "，  请求的header host=" + header.get("Host"));
            reqCode = NetUtil.doHttpReq(url, null, "GET", header, dealer);
        } catch (Exception e) {
            LogUtil.e(TAG, "" + e);
        }
        // On success, uses the MD5 that processContent stored.
        if (0 == reqCode) {
            md5 = SpUtil.getInstance().getString(code, "md5", null);
        } else if (!isInterrupted() && NetworkStatus.getNetStatus() != 0) {
            // Captured before chooseAnother() so the channel recorded below is the one this
            // attempt used.
            final String urlPrefix = pParams.getUrlPrefix();

            LogUtil.i(TAG, "part=" + pParams.getPart() + "，切换分片之前，cdn源为=" + pParams.getDownloadUrl());
            if (pParams.chooseAnother(true)) {
                LogUtil.stepLog("切换分片，分片=" + pParams.getPart());
                // Flags the task as having removed a CDN, then adds the failed channel to the
                // error list once and keeps its first error code.
                Dispatcher.getTaskParamsMap().get(pParams.getFileId()).setRemovecdn(true);
                /****注册异常cdn源*****/
                LogUtil.i(TAG, "register error cdn");
                String errorCDN = Dispatcher.getTaskParamsMap().get(pParams.getFileId()).getErrorcdn();
                String cdnChannel = StrUtil.getCdnChannel(urlPrefix);
                StringBuffer errorCDNBuffer = new StringBuffer();
                if (null != errorCDN && !errorCDN.contains(cdnChannel)) {
                    errorCDNBuffer.append(errorCDN).append(",");
                }
                errorCDNBuffer.append(cdnChannel);
                Dispatcher.getTaskParamsMap().get(pParams.getFileId()).setErrorcdn(errorCDNBuffer.toString());

                ConcurrentHashMap<String, Integer> cdnErrorCodeMap = Dispatcher.getTaskParamsMap().get(pParams.getFileId()).getCdnerrorMap();
                if (!cdnErrorCodeMap.containsKey(StrUtil.getCdnChannel(urlPrefix))) {
                    cdnErrorCodeMap.put(StrUtil.getCdnChannel(urlPrefix), reqCode);
                }
                LogUtil.i(TAG, "part=" + pParams.getPart() + "，切换分片之后，cdn源为=" + pParams.getDownloadUrl());
                reqCode = downloadPart(pParams, Const.Stage.OTHER_SEG_USED);
            } else {
                // Oversea codes "1" and "2" skip HTTP DNS, so reqCode keeps the failed request's
                // value.
                if (!"1".equals(pParams.getOverSea()) && !"2".equals(pParams.getOverSea())) {
                    LogUtil.stepLog("切换httpdns");
                    LogUtil.i(TAG, "分片下载，所有CDN源DNS解析失败，采用Httpdns方案");
                    String domain = pParams.getDomainFromUrl();
                    DnsCache.CacheUnit unit = DnsCache.getEdgeNodeCachedUnit(domain);
                    if (null == unit) {
                        if (0 == HttpDnsCore.reqIpAddrs(pParams.getFileId(), domain)) {     // retry, use httpdns
                            LogUtil.stepLog("获取httpdns服务器目标ip");
                            HttpDnsCore.reqTargetHttpdnsIp(pParams.getFileId(), domain);
                            LogUtil.stepLog("通过httpdns服务器目标ip，解析源url");
                            HttpDnsCore.reqCdnTargetIp(pParams.getFileId(), domain);
                            LogUtil.i(TAG, "httpnds, url=" + pParams.getDownloadUrl());
                            reqCode = downloadPart(pParams, Const.Stage.OTHER_IP_USED);
                        } else {
                            reqCode = 1;
                        }
                    } else {
                        if (!unit.changeIpAddr()) {
                            LogUtil.i(TAG, "httpnds, url=" + pParams.getDownloadUrl());
                            reqCode = downloadPart(pParams, Const.Stage.OTHER_IP_USED);
                        } else {
                            LogUtil.i(TAG, "download faild");
                            reqCode = 1;
                        }
                    }
                }
            }
            // Any nested stage returns right away, whether its retry worked or not; the NORMAL
            // call reports below.
            if (pStage != Const.Stage.NORMAL) {             // 重试不管成功与否，都返回
                LogUtil.i(TAG, "pParams.getMd5()=" + pParams.getMd5() + "  reqCode=" + reqCode);
                return reqCode;
            }

        }
        lastSize = SpUtil.getInstance().getLong(code, "size", 0);
        // An interrupt overrides any code with -2, which the parent's isAnyInterrupted uses to
        // skip its whole-file rerun.
        final int resultCode = isInterrupted() ? -2 : reqCode;

        if (pStage == Const.Stage.NORMAL) {
            LogUtil.i(TAG, "onfinish sendFinishMsg md777=" + md5);

            ((InnerDownloadHandler) getSelectedHandler()).sendFinishMsg(resultCode, lastSize, null == md5 ? pParams.getMd5() : md5, code, true, pParams.getUrlSuffix(), pParams.getFilePath());
            // The part's average speed is recorded under "<cdnIndex>speed" only by the reporting
            // NORMAL call.
            Dispatcher.getTaskParamsMap().get(pParams.getFileId()).getPartAverageSpeedMap().put((StrUtil.getCdnIndex(pParams.getDownloadUrl()) + "speed"), checkTime.getAverageSpeed());
        }
        LogUtil.i("wuln", "分片下载，最后结果 resultCode=" + resultCode);
        return resultCode;
    }

    /**
     * Reports a run that ends before any transfer, so the listener (for a part, the waiting
     * parent) hears of it.
     */
    private int finishEarly(DownloadParams pParams, int pCode, boolean pFromPart) {
        setListener(pParams.getListener());
        setIsMainEvent(!pFromPart && pParams.isUiCallback());
        ((InnerDownloadHandler) getSelectedHandler()).sendFinishMsg(pCode, 0, pParams.getMd5(), pParams.hashCode(), pFromPart, pParams.getUrlSuffix(), pParams.getFilePath());
        return pCode;
    }

    /**
     * 从http返回的头部获取文件的总大小
     *
     * @param pHeader http返回的头部
     * @return
     */
    private long getContentLength(Map<String, List<String>> pHeader) {
        long totalSize = 0;
        List<String> list = null;
        if (pHeader != null) {
            if (pHeader.containsKey("Content-Length")) {
                list = pHeader.get("Content-Length");
            }
            if (list != null && !list.isEmpty()) {
                String header = list.get(0);
                LogUtil.d(TAG, "processHeader, value=" + header);
                if (TextUtils.isDigitsOnly(header)) {
                    totalSize = Long.valueOf(header);
                    return totalSize;
                }
            }
            LogUtil.w(TAG, "no Content-Length found");
        }
        return totalSize;
    }

    private DownloadListener getListener() {
        return mListener;
    }

    private void setListener(DownloadListener pListener) {
        mListener = pListener;
    }

    private void setCacheParams(DownloadParams pParams) {
        mCacheParams = pParams;
    }

    public DownloadParams getCacheParams() {
        return mCacheParams;
    }

    private void setCtx(Context pContext) {
        mCtxRef = new WeakReference<>(pContext);
    }

    private WeakReference<Context> getCtxRef() {
        return mCtxRef;
    }

    /**
     * Created on first use and bound to this core, so later messages reach this core's current
     * listener.
     */
    private Handler getMainHandler() {
        if (null == mMainHandler) {
            mMainHandler = new InnerDownloadHandler(Looper.getMainLooper(), getCtxRef(), this);
        }
        return mMainHandler;
    }

    /**
     * Same as the main handler but on the shared CommonHandlerThread looper.
     */
    private Handler getThreadHandler() {
        if (null == mThreadHandler) {
            mThreadHandler = new InnerDownloadHandler(CommonHandlerThread.getInstance().getLooper(), getCtxRef(), this);
        }
        return mThreadHandler;
    }

    /**
     * Chosen per call from the current mIsMainEvent, which the latest download, downloadPart or
     * finishEarly set.
     */
    private Handler getSelectedHandler() {
        return isMainEvent() ? getMainHandler() : getThreadHandler();
    }

    /**
     * 强制结束
     */
    public void forceFinish() {
        LogUtil.i(TAG, "sendFinishMsg  getCacheParams().getMd5()33=" + getCacheParams().getMd5());
        ((InnerDownloadHandler) getSelectedHandler()).sendFinishMsg(-3, (SpUtil.getInstance().getLong(getCacheParams().hashCode(), "size", 0)), getCacheParams().getMd5(), getCacheParams().hashCode(), true, getCacheParams().getUrlSuffix(), getCacheParams().getFilePath());
    }

    private boolean isMainEvent() {
        return mIsMainEvent;
    }

    private void setIsMainEvent(boolean pIsMainEvent) {
        mIsMainEvent = pIsMainEvent;
    }

    /*
     * 中断flag位置位
     */
    private boolean isInterrupted() {
        return mInterrupted;
    }

    /**
     * True as soon as any part code is -2.
     */
    private boolean isAnyInterrupted(int[] pCodes) {
        boolean isAnyInterrupted = false;
        for (int i : pCodes) {
            if (-2 == i) {
                isAnyInterrupted = true;
                break;
            }
        }
        return isAnyInterrupted;
    }

    /*
     * 终止请求连接, I/O处理中断
     */
    public void interrupt() {
        mInterrupted = true;
        LogUtil.stepLog("触发中断");
        if (getPartParams() != null) {
            LogUtil.i("wuln", "code=" + mCode + ", 分片数=" + getPartParams().length);
            Dispatcher.getInstance().stop(getPartParams());
        }
    }

    private void setPartParams(DownloadParams[] pParams) {
        mPartParams = pParams;
    }

    private DownloadParams[] getPartParams() {
        return mPartParams;
    }

    /**
     * Capped at 6291456 bytes (6 MiB), so a 4 GB segment reports every 6 MiB instead of every 8
     * MB.
     */
    private void setReportThreshold(long pSize) {
        LogUtil.d(TAG, "report threshold=" + pSize);
        mReportThreshold = Math.min(6291456L, pSize);
    }

    private long getReportThreshold() {
        return mReportThreshold;
    }

    public long getTotalFileSize() {
        return mTotalFileSize;
    }

    private long getPartFileSize() {
        return mPartFileSize;
    }

    private void setTotalFileSize(long pTotalFileSize) {
        mTotalFileSize = pTotalFileSize;
    }

    private void setPartFileSize(long pPartFileSize) {
        mPartFileSize = pPartFileSize;
    }

    /**
     * next step events are suspended until all the members finish.
     */
    private void initWaiting() {
        mWaitingQueue = new LinkedBlockingDeque<Integer>();
    }

    /**
     * next step events are suspended until all the members finish.
     */
    private int waitFinish() {
        int intValue = -1;
        try {
            intValue = mWaitingQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return intValue;
    }

    /**
     * next step events are suspended until all the members finish.
     */
    private void setWaitFinish(BlockingDeque<Integer> pWaitingQueue, JSONObject data) {
        try {
            int code = data.getInt("code");
            // The queue has no bound, so a part's code never overflows it.
            pWaitingQueue.add(code);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.i(TAG, "setWaitFinish " + e.toString());
        }
    }

    /**
     * produce segment params
     *
     * @param pOriginalParams for some const params
     * @param pTotalSize      final segment sizes sum if requested
     */
    private DownloadParams[] produceSegmentParams(final DownloadParams pOriginalParams, final long pTotalSize) {
        final int num = pOriginalParams.getTotalPart();
        final DownloadParams[] params = new DownloadParams[num];
        int totalWeight = pOriginalParams.getConfigParams().getTotalWeight();
        LogUtil.i(TAG, "总权重=" + totalWeight);
        if (0 != totalWeight) {
            LogUtil.stepLog("按权重分");
            int[] weight = pOriginalParams.getConfigParams().getWeights();
            long start = pOriginalParams.getSegmentStart(), end = pOriginalParams.getSegmentEnd();
            // One part covers everything from the original start to total − 1.
            if (1 == num) {
                end = pTotalSize - 1;
                LogUtil.i(TAG, "结束字节=" + end);
                params[0] = pOriginalParams.produceSegment(0, start, end, newListenerForPart(params));
            } else {
                // Each listener receives the params array that this loop is still filling; it
                // reads it only when progress arrives, after the parts have started.
                for (int i = 0; i != weight.length; i++) {
                    long size = weight[i] * pTotalSize / totalWeight;
                    if (0 != i) {
                        start = end + 1;
                    }
                    if (weight.length - 1 == i) {
                        if (0 == pOriginalParams.getSegmentEnd()) {
                            end = pTotalSize - 1;
                        } else {
                            end = pOriginalParams.getSegmentEnd() - 1;
                        }
                    } else {
                        end = start + size - 1;
                    }
                    params[i] = pOriginalParams.produceSegment(i, start, end, newListenerForPart(params));
                    LogUtil.i(TAG, "分片参数生成，分片=" + i + ", start=" + start + ", end=" + end + "");
                }
            }
        } else {
            LogUtil.stepLog("平均分");
            long sizeEach = pTotalSize / num;
            long delta = pTotalSize - num * sizeEach;
            long start = pOriginalParams.getSegmentStart(), end = sizeEach + delta - 1;
            for (int i = 0; i != num; i++) {
                params[i] = pOriginalParams.produceSegment(i, start, end, newListenerForPart(params));
                start = end + 1;
                end = start + sizeEach - 1;
            }
        }
        return params;
    }

    /*
     * del files except original
     */
    private boolean delFiles() {
        boolean result = true;
        for (DownloadParams param : getPartParams()) {
            File tmpFile = new File(param.getFilePath());
            result = result && (!tmpFile.exists() || tmpFile.delete());
        }
        return result;
    }

    /*
     * set listen for download core
     */
    private DownloadListener newListenerForPart(final DownloadParams[] pParams) {
        final BlockingDeque<Integer> waitingQueue = mWaitingQueue;
        return new DownloadListener() {
            @Override
            public void onStart(JSONObject data) {

            }

            @Override
            public void onProgress(JSONObject data) {
                long progressSize = countProgress(pParams);
                try {
                    data.put("bytes", progressSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((InnerDownloadHandler) getSelectedHandler()).sendProgressMsg(data);
            }

            @Override
            public void onFinish(JSONObject data) {
                LogUtil.i(TAG, "setWaitFinish data1=" + data);
                setWaitFinish(waitingQueue, data);
            }
        };
    }


    /**
     * Refreshes each part's downloaded size from sizeMap, treating a missing entry as 0, and
     * returns the sum. Example: parts at 300 and 450 bytes give 750.
     */
    private long countProgress(DownloadParams... pParams) {
        long progressSize = 0;
        for (DownloadParams param : pParams) {
            int code = param.hashCode();

            param.setDownloadedSize(sizeMap.get(code) != null ? sizeMap.get(code) : 0);
            progressSize += param.getDownloadedSize();
        }
        return progressSize;
    }

    /**
     * Carries the fields of a finish message to the handler thread.
     */
    private static final class DoneProperty {
        int errorCode, hashCode;
        long size;
        String md5;
        String urlSuffix;

        String filePath;

        DoneProperty(int pErrorCode, long pSize, String pMd5, int pCode, String pUrlSuffix, String filePath) {
            errorCode = pErrorCode;
            size = pSize;
            md5 = pMd5;
            hashCode = pCode;
            urlSuffix = pUrlSuffix;
            this.filePath = filePath;
        }
    }

    /**
     * auto gc safe
     */
    static class InnerDownloadHandler extends Handler {
        private static final String TAG = "InnerDownloadHandler";
        private WeakReference<Context> mRef;
        private DownloadCore mCore;
        private Timer timer;

        InnerDownloadHandler(Looper pLooper, WeakReference<Context> pRef, DownloadCore pCore) {
            super(pLooper);
            mRef = pRef;
            mCore = pCore;
        }

        void sendStartMsg(JSONObject data) {
            Message msg = obtainMessage(1, data);
            sendMessage(msg);
        }

        void sendProgressMsg(final JSONObject data) {
            if (timer == null) {
                timer = new Timer();
            }
            // Progress is posted from a Timer thread 25 ms later. One Timer is created lazily per
            // run of the handler.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (data != null) {
                        sendMessage(obtainMessage(2, data));
                    }
                }
            }, 25);

        }

        /**
         * Part finishes use message 5 so the Dispatcher can tell them from whole-file finishes.
         */
        void sendFinishMsg(int pFinishCode, long pSize, String pMd5, int pCode, boolean pFromPart, String pUrlSuffix, String filePath) {
            LogUtil.i(TAG, "sendFinishMsg  pMd5=" + pMd5);
            final Message msg = obtainMessage(pFromPart ? 5 : 4, new DoneProperty(pFinishCode, pSize, pMd5, pCode, pUrlSuffix, filePath));
            // Behind any progress still waiting on the Timer, so the listener hears the finish last.
            // The Timer then ends; progress of a later run starts a new one.
            if (timer == null) {
                sendMessage(msg);
            } else {
                final Timer done = timer;
                timer = null;
                done.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendMessage(msg);
                        done.cancel();
                    }
                }, 25);
            }
        }

        @Override
        public void handleMessage(Message pMsg) {
            if (null != mRef.get()) {
                DownloadListener listener = mCore.getListener();
                if (null != listener && null != pMsg) {
                    switch (pMsg.what) {
                        case 1:
                            listener.onStart((JSONObject) pMsg.obj);
                            break;
                        case 2:
                            listener.onProgress((JSONObject) pMsg.obj);
                            break;
                        case 4:
                        case 5:
                            DoneProperty property = (DoneProperty) pMsg.obj;
                            if (null != property) {
                                Dispatcher.getInstance().finish(property.errorCode, property.hashCode, 5 == pMsg.what);
                                try {
                                    JSONObject data = new JSONObject();
                                    data.put("size", property.size);
                                    data.put("filename", property.urlSuffix);
                                    data.put("code", property.errorCode);
                                    data.put("filepath", property.filePath);
                                    data.put("md5", property.md5);
                                    LogUtil.i(TAG, "onFinish data2=" + data);
                                    listener.onFinish(data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                            break;
                        default:
                            LogUtil.w(TAG, "not exist this type of msg!");
                            break;
                    }
                } else {
                    // With no listener to report to, the whole core is interrupted.
                    mCore.interrupt();
                }
            }
        }

    }

    /**
     * For message 1: fetches the config if none is cached, stopping after the fetch for "list"
     * targets. It updates the Const request and log endpoints, then reruns the cached params at
     * NORMAL as an inside restart so existing part data is kept.
     */
    private class ReqHandler extends Handler {
        @Override
        public void handleMessage(Message pMsg) {
            switch (pMsg.what) {
                case 1:
                    ConfigParams configParams = ConfigParams.getCacheByProjectId(mCacheParams.getProjectId());

                    if (configParams == null) {
                        LogUtil.i(TAG, "download config file");
                        LogUtil.stepLog("下载配置文件");
                        configParams = DownloadConfigCore.downloadConfig(mCacheParams.getProjectId(), null, mContext, mCacheParams);
                        if ("list".equals(mCacheParams.getDownloadTargetType())) {
                            return;
                        }
                    }
                    if (configParams == null) {
                        LogRecordDownloadStatus logRecordDownloadStatus = LogRecordDownloadStatus.createInstance(configParams, mCacheParams, mCheckTime, "error", "CFG");
                        LogRecordThread.getHandler().sendMessage(Message.obtain(LogRecordThread.getHandler(), 1, logRecordDownloadStatus));
                        break;
                    }
                    LogRecordDownloadStatus logRecordDownloadStatus = LogRecordDownloadStatus.createInstance(configParams, mCacheParams, mCheckTime, "finish", "CFG");
                    LogRecordThread.getHandler().sendMessage(Message.obtain(LogRecordThread.getHandler(), 1, logRecordDownloadStatus));
                    Dispatcher.getTaskParamsMap().get(mCacheParams.getFileId()).setConfigParams(configParams);
                    ArrayList<String[]> ips = new ArrayList<>();
                    ips.add(configParams.getLvsipArray());
                    Const.REQ_IPS_FOR_WS = ips;
                    Const.REQ_IPS_FOR_LOG = configParams.getReportIpArray();
                    Const.URL_LOG = StrUtil.getDomainFromUrl(configParams.getReportUrl());

                    try {
                        mCacheParams.setInsideRestart(true);
                        download(mCacheParams, Const.Stage.NORMAL);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    //merge segment into an complete one
    private boolean mergeFiles(File pOut) throws IOException {
        LogUtil.i(TAG, "合并前的文件路径=" + pOut.getAbsolutePath() + ", 大小=" + pOut.length());
        boolean result = false;
        if (1 == getPartParams().length) {
            result = new File(getPartParams()[0].getFilePath()).renameTo(pOut);
        } else {
            FileChannel outChannel = null;
            try {
                outChannel = new FileOutputStream(pOut).getChannel();
                for (DownloadParams params : getPartParams()) {
                    FileChannel fc = new FileInputStream(params.getFilePath()).getChannel();
                    ByteBuffer bb = ByteBuffer.allocate(32768);
                    while (fc.read(bb) != -1) {
                        bb.flip();
                        outChannel.write(bb);
                        bb.clear();
                    }
                    fc.close();
                }
                result = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                if (outChannel != null) {
                    try {
                        outChannel.close();
                    } catch (IOException ioe) {
                        /* ignore */
                    }
                }
            }
        }
        LogUtil.i(TAG, "合并后的文件路径=" + pOut.getAbsolutePath() + ", 大小=" + pOut.length());
        return result;
    }

    /**
     * Logs the ReplacebyPatch class name at verbose level.
     */
    private void supportPatch() {
        LogUtil.v("patch", ReplacebyPatch.class.toString());
    }

}

/*
 * Holds either one download parameter set or a list of them, together with a status flag and an
 * Android context, and decides whether to hand itself to DownloadProxy. start and startSyn check
 * the status, network connectivity and the wifi-only setting before calling DownloadProxy's
 * asynchronous or synchronous entry point. stop forwards to DownloadProxy unless the status is 2.
 * Both constructors set the status to 0. When startSyn finds no network, it reports a finish event
 * through the listener of the first list entry.
 */
package com.netease.download.downloader;

import android.content.Context;

import com.netease.download.network.NetworkStatus;
import com.netease.download.util.LogUtil;
import com.netease.ntunisdk.base.ReplacebyPatch;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHandler {

    private static final String TAG = "DownloadHandler";

    /**
     * 当前Handler的状态
     */
    private int mStatus;

    /**
     * 下载参数
     */
    private DownloadParams mParams;
    /**
     * Read by startSyn and sendFinish; only the first element's wifi-only flag and listener are
     * consulted.
     */
    private List<DownloadParams> mParamsList;


    /**
     * Android 上下文
     */
    private Context mContext;

    /**
     * Leaves mParamsList null, so startSyn skips its wifi-only check and sendFinish reports
     * nothing for handlers built this way.
     */
    DownloadHandler(Context pContext, DownloadParams pParams) {
        setParams(pParams);
        setStatus(0);
        setContext(pContext);
    }

    /**
     * Leaves mParams null, so getParams returns null for handlers built from a list.
     */
    DownloadHandler(Context pContext, List<DownloadParams> pParamsList) {
        setParamsList(pParamsList);
        setStatus(0);
        setContext(pContext);
    }

    /**
     * 获取当前Handler的状态
     */
    int getStatus() {
        return mStatus;
    }

    /**
     * 设置Handler的状态
     */
    void setStatus(int pStatus) {
        mStatus = pStatus;
    }

    /**
     * 获取Android的上下文
     */
    Context getContext() {
        return mContext;
    }

    /**
     * 设置Android 的上下文
     */
    void setContext(Context pContext) {
        mContext = pContext;
    }

    DownloadParams getParams() {
        return mParams;
    }

    void setParams(DownloadParams pParams) {
        mParams = pParams;
    }

    void setParamsList(List<DownloadParams> pParamsList) {
        mParamsList = pParamsList;
    }

    List<DownloadParams> getParamsList() {
        return mParamsList;
    }

    /**
     * 开始当前下载任务
     *
     * @return 如果当前Handler的任务开始下载成功返回true,否则返回false
     */
    public boolean start(Context pContext) {
        // Stays true unless a check below rejects the task; true only means the handler was passed
        // to DownloadProxy, not that the download finished.
        boolean isStart = true;
        if (1 == getStatus()) {
            LogUtil.i(TAG, "handler not start");
            isStart = false;
        } else {
            LogUtil.i(TAG,"网络是否连接="+NetworkStatus.isConnected(pContext));
            if (!NetworkStatus.isConnected(pContext)) {
                LogUtil.i(TAG, "no network connected");
                isStart = false;
            } else {
                LogUtil.i(TAG,"使用的是否是移动网络="+NetworkStatus.isConnectedMobile(pContext));
                // Blocks the task only when the connection is mobile and the task is wifi-only;
                // wifi, or mobile with wifi-only false, proceeds.
                if(NetworkStatus.isConnectedMobile(pContext) && getParams().isWifiOnly()) {
                    LogUtil.i(TAG, "this is a wifi only task");
                    isStart = false;
                } else {
                    // The context given here replaces the one stored at construction before the
                    // handler is handed on.
                    setContext(pContext);
                    LogUtil.i(TAG, "handler to start");
                    DownloadProxy.startDownload(this);
                }
            }
        }
        return isStart;
    }

    /**
     * 开始当前下载任务
     *
     * @return 如果当前Handler的任务开始下载成功返回true,否则返回false
     */
    public boolean startSyn(Context pContext) {
        boolean isStart = true;
        if (1 == getStatus()) {
            LogUtil.i(TAG, "handler not start");
            isStart = false;
        } else {
            LogUtil.i(TAG,"网络是否连接="+NetworkStatus.isConnected(pContext));
            if (!NetworkStatus.isConnected(pContext)) {
                // Unlike start, a missing network is also reported through sendFinish to the first
                // entry's listener before returning false.
                sendFinish();
                LogUtil.i(TAG, "no network connected");
                isStart = false;
            } else {
                // The first entry's wifi-only flag decides for the whole list; a null or empty
                // list, or a null first entry, skips the check and proceeds.
                if(mParamsList != null && mParamsList.size()>0) {

                    DownloadParams params = mParamsList.get(0);
                    if(params != null) {
                        LogUtil.i(TAG, "使用的是否是移动网络=" + NetworkStatus.isConnectedMobile(pContext) + ", 参数的网络设置=" + params.isWifiOnly());
                        if (NetworkStatus.isConnectedMobile(pContext) && params.isWifiOnly()) {
                            LogUtil.i(TAG, "this is a wifi only task");
                            isStart = false;
                            return isStart;
                        }
                    }
                }
                setContext(pContext);
                LogUtil.i(TAG, "handler to start");
                DownloadProxy.startSynDownload(this);
            }
        }
        return isStart;
    }

    /**
     * 停止当前下载任务
     *
     * @return 如果当前Handler的任务停止成功返回true,否则返回false
     */
    public boolean stop() {
        boolean isStop = true;
        // Returns false only for status 2; any other status forwards to DownloadProxy and returns
        // true.
        if (2 == getStatus()) {
            LogUtil.w(TAG, "handler not stop");
            isStop = false;
        } else {
            LogUtil.d(TAG, "handler to stop");
            DownloadProxy.stopTaskDownload(this);
        }
        return isStop;
    }
    @Override
    public String toString() {
        return "DownloadHandler{" +
                "mStatus=" + mStatus +
                ", mParams=" + mParams +
                ", mContext=" + mContext +
                '}';
    }

    private void supportPatch() {
        LogUtil.v("patch",ReplacebyPatch.class.toString());
    }

    /**
     * Sends onFinish with the first entry's size, URL suffix as filename, code -3, file path and
     * md5. If put throws, the partly filled object is still delivered. A null or empty list sends
     * nothing.
     */
    private void sendFinish() {
        if(mParamsList != null && mParamsList.size()>0) {
            DownloadParams params = mParamsList.get(0);
            JSONObject data = new JSONObject();
            try {
                data.put("size", params.getSize());
                data.put("filename", params.getUrlSuffix());
                data.put("code", -3);
                data.put("filepath", params.getFilePath());
                data.put("md5", params.getMd5());
            }catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtil.i(TAG, "onFinish data2=" + data);
            params.getListener().onFinish(data);
        }
    }
}

/*
 * Shows a protocol text in a dialog and decides when it is needed, and can end the app's
 * processes. The language property is copied into the shared static
 * ProtocolGlobalManager.sLanguage before the provider and the file-name lookup are used. init
 * checks the bundled default text and starts an update in the background. showProtocol does the
 * refresh, the uid check and the text loading on a worker thread, then hands the dialog work to
 * the UI thread. mDialog is reused across calls.
 */
package com.netease.ntunisdk.base.protocol;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.protocol.data.GlobalInfo;
import com.netease.ntunisdk.base.protocol.data.ProtocolGlobalManager;
import com.netease.ntunisdk.base.protocol.data.ProtocolProvider;
import com.netease.ntunisdk.base.protocol.view.ProtocolDialog;
import com.netease.ntunisdk.base.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 引入代码参考流程：
 * onCreate -> init()
 * onResume -> handleOnResume()
 * 需要展示协议时 -> showProtocol()
 */
public class ProtocolManager {

    private static final String TAG = "UniSDK-protocol-manager";
    Activity mActivity;
    /**
     * Created in the constructor; showProtocol recreates it if it has been set to null, on the UI
     * thread.
     */
    ProtocolDialog mDialog;

    public ProtocolManager(Activity activity) {
        mActivity = activity;
        mDialog = new ProtocolDialog(activity);
    }

    /**
     * onCreae初始化
     */
    public void init(){
        String language =  SdkMgr.getInst().getPropStr("COMPACT_LAN");
        UniSdkUtils.i(TAG, "language = " + language);
        // Written before the asset name lookup and the background refresh, since both run after
        // this line in the same call.
        ProtocolGlobalManager.sLanguage = language;

        //1.查看本地assets目录下有没有默认协议文本，没有则弹出提示
        String textName = ProtocolGlobalManager.getDefaultProtocolTextFileName();
        // A missing asset only raises a long toast; init still goes on to the update check.
        if (FileUtil.isAssetsFileExist(mActivity, textName)) {
            //说明有这个文件
        } else {
            String text = String.format("没有拷贝默认协议文本(%s)到assets", textName);
            Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
        }

        //2.如果有网络环境，检查协议是否有更新
        if (UniSdkUtils.isNetworkAvailable(mActivity)) {
            // init does not wait for this refresh, and showProtocol runs its own refresh, so the
            // two can overlap.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //检测协议更新
                    ProtocolGlobalManager.getProvider(mActivity).refreshProtocol();
                }
            }).start();
        }
    }

    /**
     * onResume
     */
    public void handleOnResume(){
        UniSdkUtils.i(TAG, "handleOnResume");
        if (mDialog != null) {
            mDialog.resume();
        }
    }

    /**
     * 展示协议。非强制时取决于策略的判断是否展示。
     * @param force true 不管是否展示过只管一定展示，false 满足条件才展示
     */
    public void showProtocol(final String uid, final boolean force){
        UniSdkUtils.i(TAG, "showProtocol >> uid = " + uid);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String language =  SdkMgr.getInst().getPropStr("COMPACT_LAN");
                    UniSdkUtils.i(TAG, "language = " + language);
                    // Re-read on every call, so a language changed since init takes effect here.
                    ProtocolGlobalManager.sLanguage = language;

                    // On this path the update check runs before the uid check and the text, so
                    // both go by the refreshed protocol. It runs on a worker thread and blocks
                    // only that thread.
                    ProtocolProvider provider = ProtocolGlobalManager.getProvider(mActivity);
                    provider.refreshProtocol();
                    // With force true the uid check is skipped, so the dialog opens even for a uid
                    // that would not need it.
                    boolean isShow = force;
                    if (!isShow) {//非强制展示时按uid判断
                        isShow = provider.isConfirmRequired(uid);
                    }
                    if (!isShow) {
                        UniSdkUtils.i(TAG, "no need showCompactView ");
                        return;
                    }
                    // Text and global info are loaded on the worker thread; only the final dialog
                    // calls are posted to the UI thread.
                    final String text = provider.getProtocolText();
                    final GlobalInfo globalInfo = ProtocolGlobalManager.initGlobalInfo(mActivity);
                    // A null GlobalInfo is only left out of the log; it is still passed to the
                    // dialog below.
                    if (globalInfo != null) {
                        UniSdkUtils.i(TAG, globalInfo.toString());
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mDialog == null) {
                                mDialog = new ProtocolDialog(mActivity);
                            }
                            mDialog.setUid(uid);
                            mDialog.seProtocolGlobalInfo(globalInfo);
                            // If a dialog is already up, this call's text and force flag are
                            // dropped, but its uid and global info have already been set on that
                            // dialog.
                            if (!mDialog.isShowing()) {//如果没有展示
                                mDialog.show(text, force);
                            }
                        }
                    });
                }
            }).start();
    }

    /**
     * 杀死进程
     * @param context
     */
    public static void killProcess(Context context){
        int myPid = android.os.Process.myPid();
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager
                .getRunningAppProcesses();

        String mainProcessName = "";
        // Finds the current process name by matching its pid; if no entry matches, the name stays
        // empty.
        for (ActivityManager.RunningAppProcessInfo info : appProcessInfos) {
            if (myPid == info.pid) {
                // 获取手游主进程名
                mainProcessName = info.processName;
                break;
            }
        }

        UniSdkUtils.i(TAG, "mainProcessName = " + mainProcessName);

        // With no name to match, only the current process is killed.
        if (TextUtils.isEmpty(mainProcessName)) {
            // 杀死当前进程
            android.os.Process.killProcess(myPid);
        } else {
            List<Integer> pidList = new ArrayList<>();
            for (ActivityManager.RunningAppProcessInfo info : appProcessInfos) {
                UniSdkUtils.i(TAG, info.processName);
                // Picks processes whose names contain the main name but differ from it. For
                // example, with main "com.a.game", "com.a.game:push" is picked and "com.a.game"
                // itself is not.
                if (info.processName.contains(mainProcessName)
                        && !info.processName.equals(mainProcessName)) {
                    UniSdkUtils.i(TAG, "add " + info.pid);
                    pidList.add(info.pid);
                }
            }
            // The other processes are killed first, because nothing after killing the current
            // process would run.
            for (Integer pid : pidList) {
                // 杀死这些进程
                UniSdkUtils.i(TAG, "id = " + pid);
                android.os.Process.killProcess(pid);
            }
            // 杀死主进程
            android.os.Process.killProcess(myPid);
        }
    }
}

package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.TokenInfo;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiConsts;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.DeviceInitRequest;
import com.netease.mpay.oversea.task.modules.response.StringResponse;
import com.netease.mpay.oversea.widget.LoadingDialog;

/**
 * A call to the account server: perform runs off the main thread (execute) or on the caller's
 * (executeWithoutThread), then onPostPerform hands the outcome to the callback on the main
 * thread. A logged-out account loses its stored token unless setKeepToken was called; a device
 * the server doesn't know loses its registration unless setKeepDevice was called.
 */
public abstract class ServerApiTask {
    protected Activity mActivity;
    protected String mGameId;
    private final ServerApiCallback mCallback;
    private LoadingDialog progress;
    private boolean quiet;
    private boolean keepToken;
    private boolean keepDevice;

    public ServerApiTask(Activity activity, String gameId, ServerApiCallback callback) {
        this.mActivity = activity;
        this.mGameId = gameId;
        this.mCallback = callback;
    }

    public void setProgress(LoadingDialog progress) {
        this.progress = progress;
    }

    public void setQuiet() {
        this.quiet = true;
    }

    public void setKeepToken() {
        this.keepToken = true;
    }

    public void setKeepDevice() {
        this.keepDevice = true;
    }

    protected abstract Object perform(TaskContext taskContext) throws ApiCallException;

    @SuppressWarnings("unchecked")
    protected void onPostPerform(DataStructure.StInfo stInfo, ServerApiCallback callback) {
        if (callback == null) {
            return;
        }
        if (stInfo.success) {
            callback.onSuccess(stInfo.result);
        } else {
            callback.onFailure(stInfo.errCode, stInfo.errData);
        }
    }

    public DataStructure.StInfo executeWithoutThread() {
        TaskContext taskContext = new TaskContext();
        try {
            return new DataStructure.StInfo<Object>().succeed(perform(taskContext));
        } catch (ApiCallException e) {
            DataStructure.StInfo stInfo = DataStructure.convert(e);
            if (stInfo.errCode.isLogout() && !keepToken) {
                LoginRecord record = taskContext.storage.loginRecordStore().getLoginRecord();
                if (record != null) {
                    record.clearCredentials();
                    taskContext.storage.loginRecordStore().saveLoginRecord(record);
                }
            }
            if (e.getError() != null && e.getError().getCode() == ApiConsts.CODE_DEVICE_UNKNOWN && !keepDevice) {
                taskContext.storage.deviceInfoStore().wipeDeviceInfo();
            }
            return stInfo;
        }
    }

    public void execute() {
        final LoadingDialog dialog = quiet ? null : progress;
        new AsyncTask<Void, Void, DataStructure.StInfo>() {
            @Override
            protected void onPreExecute() {
                if (dialog != null) {
                    dialog.show();
                }
            }

            @Override
            protected DataStructure.StInfo doInBackground(Void... voids) {
                return executeWithoutThread();
            }

            @Override
            protected void onPostExecute(DataStructure.StInfo stInfo) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                onPostPerform(stInfo, mCallback);
            }
        }.execute();
    }

    public class TaskContext {
        public final Storage storage = new Storage(mActivity, mGameId);
        private TokenInfo tokenInfo;

        /**
         * This device's registration with the server, made on first use (POST /api/devices/init)
         * and then read from storage.
         */
        public TokenInfo loadTokenInfo() throws ApiCallException {
            if (tokenInfo == null) {
                tokenInfo = storage.deviceInfoStore().getDeviceInfo();
            }
            if (tokenInfo == null || TextUtils.isEmpty(tokenInfo.userId)) {
                StringResponse device = new ServerApi<StringResponse>(mActivity, mGameId).fetch(new DeviceInitRequest());
                tokenInfo = new TokenInfo();
                tokenInfo.userId = device.value;
                storage.deviceInfoStore().saveDeviceInfo(tokenInfo);
            }
            return tokenInfo;
        }
    }
}

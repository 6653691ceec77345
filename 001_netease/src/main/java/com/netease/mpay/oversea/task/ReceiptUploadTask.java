/*
 * Keeps purchase receipts in local storage and sends every pending one to the server in a single
 * upload request. A caller constructs the task and calls saveAndUpload. That stores the new
 * receipt if there is one, loads all stored records into pendingRecords, and only then starts the
 * task. perform then turns those records into one JSON array. The wrapped callback in
 * onPostPerform deletes the sent records after a reply or after an ERR_RECEIPT failure. Any other
 * failure leaves them stored for the next saveAndUpload.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.ParamMap;
import com.netease.mpay.oversea.storage.tables.ReceiptStorage;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.GoogleOrderUploadRequest;
import com.netease.mpay.oversea.task.modules.response.StringResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ReceiptUploadTask extends ServerApiTask {
    private ReceiptStorage storage;
    /**
     * Filled by saveAndUpload before execute, then read both by uploadRecords and by the delete
     * callbacks, so the list that was sent is the list that gets deleted.
     */
    private ArrayList<ParamMap> pendingRecords;
    private LoginRecord account;
    private HashMap<String, String> extraParams;

    /**
     * @param account           the account whose name and token are sent with the upload.
     * @param additionalParams  receipt parameters to store; ignored when null or when uid is empty.
     */
    public ReceiptUploadTask(Activity context, String gameId, LoginRecord account, String uid, HashMap<String, String> additionalParams) {
        super(context, gameId, null);

        // The map is kept only when it is non-null and uid is non-empty. The uid is then written
        // into the caller's own map, since no copy is made. With a null map or an empty uid,
        // saveAndUpload saves nothing and only retries older records.
        this.extraParams = (additionalParams != null && !TextUtils.isEmpty(uid)) ? additionalParams : null;
        if (extraParams != null) {
            this.extraParams.put("uid", uid);
        }

        this.storage = new Storage(mActivity, mGameId).getReceiptStorage();
        this.account = account;

        super.setQuiet();
        super.setKeepToken();
        super.setKeepDevice();
    }

    /**
     * Uploads all pending receipt records in one request.
     */
    protected StringResponse uploadRecords(TaskContext context) throws ApiCallException {

        StringBuilder extras = new StringBuilder();

        JSONArray array = new JSONArray();
        // Each record goes at its own index. A record whose toJson throws is skipped, and org.json
        // pads that slot with null if a later record follows. Example: records 0 and 2 convert but
        // 1 fails, giving [r0, null, r2].
        for (int i = 0; i < pendingRecords.size(); ++i) {
            try {
                array.put(i, pendingRecords.get(i).toJson());
            } catch (JSONException ignore) {
            }
        }
        extras.append(array.toString());

        GoogleOrderUploadRequest request = new GoogleOrderUploadRequest(context.loadTokenInfo().userId,
                account.accountName, account.accessToken, extras.toString());
        return new ServerApi<StringResponse>(mActivity, mGameId).fetch(request);
    }

    /**
     * Returns only the outcome of saving the new receipt, false when nothing was saved. The upload
     * is started by execute, and only when storage holds at least one record; that can include
     * receipts kept from earlier failed uploads.
     */
    public Boolean saveAndUpload() {
        boolean result = false;

        if (extraParams != null) {
            result = storage.save(extraParams);
        }

        pendingRecords = storage.loadAll();
        if (!pendingRecords.isEmpty()) {
            execute();
        }

        return result;
    }

    @Override
    protected Object perform(TaskContext context) throws ApiCallException {
        return uploadRecords(context);
    }

    @Override
    protected void onPostPerform(DataStructure.StInfo stInfo, final ServerApiCallback callback) {
        super.onPostPerform(stInfo, new ServerApiCallback() {
            public void onResponse(StringResponse response) {

                // if failed, we wont get here, so no need to test result
                if (pendingRecords != null) {
                    storage.delete(pendingRecords);
                }
            }

            @Override
            public void onFailure(ErrCode code, ApiError errData) {
                // Only ERR_RECEIPT discards the records. Any other failure keeps them for a retry
                // on the next saveAndUpload.
                if (code == ErrCode.ERR_RECEIPT) {
                    storage.delete(pendingRecords);
                }
            }

            @Override
            public void onSuccess(Object result) {
                onResponse((StringResponse) result);
            }
        });
    }
}

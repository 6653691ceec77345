/*
 * Runs one BaseRequest through FetchUrl with the request's own and common parameters. Network and
 * parsing failures become ApiCallException with the SDK's own codes. Otherwise the request parses
 * the JSON, once Request.checkResponse has passed the reply's code.
 */
package com.netease.mpay.oversea.task.modules;

import android.app.Activity;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.Request;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NetConsts;
import com.netease.mpay.oversea.tools.Logging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a request to the account server and parses its JSON reply. A reply with a non-zero
 * "code" (or an HTTP error) becomes an ApiCallException carrying that code and "reason".
 */
public class ServerApi<T> {
    private final Activity activity;
    private final String gameId;

    public ServerApi(Activity activity, String gameId) {
        this.activity = activity;
        this.gameId = gameId;
    }

    @SuppressWarnings("unchecked")
    public T fetch(BaseRequest request) throws ApiCallException {
        FetchUrl.Response response;
        try {
            response = FetchUrl.fetchUrl(request.method, request.getURL(), null,
                    request.createDatas(activity), request.createQueryDatas(activity, gameId),
                    NetConsts.NETWORK_CONNECTION_TIMEOUT, NetConsts.NETWORK_SOCKET_TIMEOUT);
        } catch (FetchUrl.FetchUrlException e) {
            Logging.logStackTrace(e);
            // Both the resource id and its text are set, so DialogHandler shows the text.
            throw new ApiCallException(new ApiError(ApiConsts.CODE_NETWORK, R.string.netease_mpay_oversea__login_network_err_others,
                    activity.getString(R.string.netease_mpay_oversea__login_network_err_others)));
        }
        try {
            JSONObject json = new JSONObject(response.content);
            // A reply without "code" counts as OK on HTTP 200, and otherwise takes the HTTP
            // status. For example, {} with status 500 gives code 500 and reason "HTTP 500", which
            // checkResponse then throws.
            int code = json.optInt("code", response.code == 200 ? ApiConsts.CODE_OK : response.code);
            ApiError error = new ApiError(code, json.optString("reason", "HTTP " + response.code));
            // The null fallback leaves faqUrl null when the key is absent.
            error.faqUrl = json.optString("faq_url", null);
            JSONArray types = json.optJSONArray("bound_account_types");
            for (int i = 0; types != null && i < types.length(); i++) {
                // getInt throws for a non-number, which ends up as a data-parsing error.
                error.boundTypes.add(types.getInt(i));
            }
            // Checked before parse, so a request's parser only ever sees successful replies.
            Request.checkResponse(error);
            return (T) request.parse(activity, json);
        } catch (JSONException e) {
            Logging.logStackTrace(e);
            throw new ApiCallException(new ApiError(ApiConsts.CODE_DATA_PARSING, R.string.netease_mpay_oversea__network_err_data_parsing,
                    activity.getString(R.string.netease_mpay_oversea__network_err_data_parsing)));
        }
    }
}

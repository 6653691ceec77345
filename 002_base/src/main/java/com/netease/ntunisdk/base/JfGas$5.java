/*
 * Handles the /queryProduct HTTP reply. On code 200, each entry in product_list is registered
 * through OrderInfo.regJFProduct, and then the QueryProductCallback, if one is set, is invoked.
 */
package com.netease.ntunisdk.base;

import android.text.TextUtils;

import com.netease.ntunisdk.base.utils.HTTPCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JfGas$5 implements HTTPCallback {
	final JfGas gas;
	final JfGas.QueryProductCallback callback;

	JfGas$5(final JfGas gas, final JfGas.QueryProductCallback callback) {
		this.gas = gas;
		this.callback = callback;
	}

	@Override
	public boolean processResult(final String result, final String transParam) {
		UniSdkUtils.d("UniSDK JfGas", "/queryProduct result=" + result);
		// An empty reply still invokes the callback, so the caller goes on even without product
		// data.
		if (TextUtils.isEmpty(result)) {
			UniSdkUtils.e("UniSDK JfGas", "/queryProduct no response");
			if (callback != null)
				callback.callbackResult();
		} else {
			try {
				final JSONObject json = new JSONObject(result);
				int code = json.optInt("code");
				if (200 == code) {
					final JSONArray productList = json.optJSONArray("product_list");
					// A missing or empty product_list registers nothing but still counts as
					// success.
					if (productList != null && productList.length() > 0) {
						for (int i = 0; i < productList.length(); i++) {
							final JSONObject proJson = productList.getJSONObject(i);
							OrderInfo.regJFProduct(proJson.toString());
						}
					}
					UniSdkUtils.i("UniSDK JfGas", "/queryProduct success");
					if (callback != null)
						callback.callbackResult();
					return false;
				}
			} catch (JSONException e) {
				UniSdkUtils.e("UniSDK JfGas", "/queryProduct fail:" + e.getMessage());
			}
			// This is reached on a non-200 code or a JSON error. The callback still runs here, and
			// every branch returns false.
			UniSdkUtils.e("UniSDK JfGas", "/queryProduct fail");
			if (callback != null)
				callback.callbackResult();
		}
		return false;
	}
}

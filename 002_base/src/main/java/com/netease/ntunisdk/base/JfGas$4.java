/*
 * Handles the /queryOrder HTTP reply. A JSON body whose code is 200 passes the order to the
 * consumer that JfGas.getConsumer returns, through ntConsume. Any other reply is only logged.
 */
package com.netease.ntunisdk.base;

import android.text.TextUtils;

import com.netease.ntunisdk.base.utils.HTTPCallback;

import org.json.JSONObject;

class JfGas$4 implements HTTPCallback {
	final JfGas gas;
	final OrderInfo order;

	JfGas$4(final JfGas gas, final OrderInfo order) {
		this.gas = gas;
		this.order = order;
	}

	@Override
	public boolean processResult(final String result, final String transParam) {
		UniSdkUtils.d("UniSDK JfGas", "/queryOrder result=" + result);
		if (!TextUtils.isEmpty(result)) {
			try {
				final JSONObject json = new JSONObject(result);
				int code = json.optInt("code");
				if (200 == code) {
					UniSdkUtils.i("UniSDK JfGas", "/queryorder success");
					JfGas.getConsumer(gas).ntConsume(order);
					// Only the code-200 path returns false. Empty, unparsable or non-200 replies
					// fall through to return true.
					return false;
				}
				UniSdkUtils.e("UniSDK JfGas", "/queryorder failed，code=" + code);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}
}

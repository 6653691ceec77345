package com.netease.ntunisdk.base;

import android.text.TextUtils;

import com.netease.ntunisdk.base.utils.HTTPCallback;
import com.netease.ntunisdk.base.utils.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The game's order check against the JF billing server, whose base URL is the main channel's
 * setting JF_GAS_URL: the product query registers the products the server lists
 * (ProductQueryCallback), then the order goes, on the main thread, to the pay channel the server
 * gave its product (ProcessOrderOnQueryEnd) through the main channel's checkOrder. When the pay
 * channel reports the order paid, the server is asked about it, and its answer 200 consumes it
 * (OrderQueryCallback).
 */
class JfGas {
    private static final String TAG = "UniSDK JfGas";

    /** Runs once the product query is over, whatever its answer. */
    interface QueryProductCallback {
        void callbackResult();
    }

    private final SdkBase consumer;
    /** Orders handed to their pay channel and not yet queried. */
    private final Set<String> processing = Collections.synchronizedSet(new HashSet<String>());

    JfGas(SdkBase consumer) {
        this.consumer = consumer;
    }

    void checkOrder(OrderInfo order) {
        UniSdkUtils.i(TAG, "checkOrder " + OrderInfo.obj2Json(order));
        NetUtil.doHttpReq(url("/queryProduct"), null,
                new ProductQueryCallback(this, new ProcessOrderOnQueryEnd(this, order)));
    }

    /** The pay channel reported the order paid: if it came this way, the server is asked about it. */
    void orderPaid(OrderInfo order) {
        if (processing.remove(order.getOrderId())) {
            String params = "orderid=" + encode(order.getOrderId()) + "&pid=" + encode(order.getProductId())
                    + "&sauth=" + encode(consumer.getPropStr("JF_SAUTH"));
            NetUtil.doHttpReq(url("/queryOrder"), params, new OrderQueryCallback(this, order));
        }
    }

    static void processOrder(JfGas gas, final OrderInfo order, String payChannel) {
        UniSdkUtils.i(TAG, "processOrder " + order.getOrderId() + " pay channel " + payChannel);
        if (!TextUtils.isEmpty(payChannel)) {
            order.setOrderChannel(payChannel);
        }
        gas.processing.add(order.getOrderId());
        final SdkBase consumer = gas.consumer;
        SdkBase.onMainThread(() -> consumer.checkOrder(order));
    }

    static SdkBase getConsumer(JfGas gas) {
        return gas.consumer;
    }

    private String url(String path) {
        return consumer.getPropStr("JF_GAS_URL") + path;
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs after the product query finishes, whether it succeeded or not.
     */
    static class ProcessOrderOnQueryEnd implements JfGas.QueryProductCallback {
        final JfGas gas;
        final OrderInfo order;

        ProcessOrderOnQueryEnd(final JfGas gas, final OrderInfo order) {
            this.gas = gas;
            this.order = order;
        }

        @Override
        public void callbackResult() {
            String paychannelSec = SdkMgr.getInst().getPayChannelByPid(order.getProductId());
            JfGas.processOrder(gas, order, paychannelSec);
        }
    }

    static class OrderQueryCallback implements HTTPCallback {
        final JfGas gas;
        final OrderInfo order;

        OrderQueryCallback(final JfGas gas, final OrderInfo order) {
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
                    // Only code 200 consumes the order; a missing code reads as 0.
                    if (200 == code) {
                        UniSdkUtils.i("UniSDK JfGas", "/queryorder success");
                        JfGas.getConsumer(gas).ntConsume(order);
                        return false;
                    }
                    UniSdkUtils.e("UniSDK JfGas", "/queryorder failed，code=" + code);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Empty result, non-200 code or parse error all return true; only success returns false.
            return true;
        }
    }

    static class ProductQueryCallback implements HTTPCallback {
        final JfGas gas;
        final JfGas.QueryProductCallback callback;

        ProductQueryCallback(final JfGas gas, final JfGas.QueryProductCallback callback) {
            this.gas = gas;
            this.callback = callback;
        }

        /**
         * Each path calls the callback once, so the order continues even if the product query fails.
         */
        @Override
        public boolean processResult(final String result, final String transParam) {
            UniSdkUtils.d("UniSDK JfGas", "/queryProduct result=" + result);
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
                        if (productList != null && productList.length() > 0) {
                            for (int i = 0; i < productList.length(); i++) {
                                // A non-object element throws and ends the loop; earlier products stay
                                // registered and the failure path still calls back.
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
                UniSdkUtils.e("UniSDK JfGas", "/queryProduct fail");
                if (callback != null)
                    callback.callbackResult();
            }
            // Always false here, unlike the order query callback.
            return false;
        }
    }
}

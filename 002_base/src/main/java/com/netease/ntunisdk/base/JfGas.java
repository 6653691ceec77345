/*
 * Keeps one channel's in-flight orders in the synchronized processing set. processOrder adds an
 * order's id before the channel's checkOrder runs, and orderPaid removes it, sending a query to
 * the server only if the id was there. Requests go to the base URL plus a path, with form-encoded
 * parameters. The static helpers give the callback classes access to this instance's fields.
 */
package com.netease.ntunisdk.base;

import android.text.TextUtils;

import com.netease.ntunisdk.base.utils.NetUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The game's order check against the JF billing server, whose base URL is the main channel's
 * setting JF_GAS_URL: the product query registers the products the server lists (JfGas$5), then
 * the order goes, on the main thread, to the pay channel the server gave its product (JfGas$3)
 * through the main channel's checkOrder. When the pay channel reports the order paid, the server is
 * asked about it, and its answer 200 consumes it (JfGas$4).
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
        NetUtil.doHttpReq(url("/queryProduct"), null, new JfGas$5(this, new JfGas$3(this, order)));
    }

    /** The pay channel reported the order paid: if it came this way, the server is asked about it. */
    void orderPaid(OrderInfo order) {
        // remove() returns true only the first time for an id that processOrder added, so a
        // repeated paid report, or one for an order that never went this way, sends nothing.
        if (processing.remove(order.getOrderId())) {
            String params = "orderid=" + encode(order.getOrderId()) + "&pid=" + encode(order.getProductId())
                    + "&sauth=" + encode(consumer.getPropStr("JF_SAUTH"));
            NetUtil.doHttpReq(url("/queryOrder"), params, new JfGas$4(this, order));
        }
    }

    static void processOrder(JfGas gas, final OrderInfo order, String payChannel) {
        UniSdkUtils.i(TAG, "processOrder " + order.getOrderId() + " pay channel " + payChannel);
        // An empty or null pay channel keeps whatever channel the order already had.
        if (!TextUtils.isEmpty(payChannel)) {
            order.setOrderChannel(payChannel);
        }
        // The id is added before the hop to the main thread, so even a paid report made during the
        // channel's checkOrder finds it.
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
            // A null value becomes an empty string; anything else is form-encoded, e.g. "a b&c"
            // becomes "a+b%26c". UTF-8 is always supported, so the catch below is not expected to
            // run.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

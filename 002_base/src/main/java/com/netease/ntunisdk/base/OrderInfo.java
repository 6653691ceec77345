/*
 * Pairs a fixed order id and product id with the mutable result fields that a pay channel fills
 * in. It also keeps one process-wide registry of product JSON keyed by pid, which every order
 * reads through its own product id. Until regJFProduct has registered a pid, getProductName,
 * getSdkPids and jfPayChannel give null, an empty map and null for it.
 */
package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An order the game checks: its id and product, the pay channel that handles it, and the result
 * (status 2 paid, 3 failed with a reason). Products that the JF server lists are registered here
 * by pid, with their name, pay channel and the pay channel's own product id.
 */
public class OrderInfo {
    /**
     * Static and concurrent, so registrations made on a network thread are seen by orders on any
     * thread; registering a pid again replaces its entry.
     */
    private static final Map<String, JSONObject> JF_PRODUCTS = new ConcurrentHashMap<>();

    private final String orderId;
    private final String productId;
    private String orderChannel;
    private int orderStatus;
    private String orderErrReason;

    public OrderInfo(String orderId, String productId) {
        this.orderId = orderId;
        this.productId = productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    /** The name the JF server gave the product, or null. */
    public String getProductName() {
        JSONObject product = JF_PRODUCTS.get(productId);
        // A product registered without a name also yields null, through optString's fallback.
        return product == null ? null : product.optString("name", null);
    }

    /** The pay channel's own product id, by pay channel, as the JF server gave it. */
    public Map<String, String> getSdkPids() {
        JSONObject product = JF_PRODUCTS.get(productId);
        if (product == null || !product.has("sdk_pid")) {
            return Collections.emptyMap();
        }
        // One pay channel per product: {"pay_channel":"ch1","sdk_pid":"x1"} gives {ch1=x1}. A
        // missing pay_channel makes the key an empty string.
        return Collections.singletonMap(product.optString("pay_channel"), product.optString("sdk_pid"));
    }

    public String getOrderChannel() {
        return orderChannel;
    }

    public void setOrderChannel(String orderChannel) {
        this.orderChannel = orderChannel;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setOrderErrReason(String orderErrReason) {
        this.orderErrReason = orderErrReason;
    }

    public static JSONObject obj2Json(OrderInfo order) {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so an order with no channel or error
            // reason is serialised without those keys.
            json.put("orderId", order.orderId).put("productId", order.productId)
                    .put("orderChannel", order.orderChannel).put("orderStatus", order.orderStatus)
                    .put("orderErrReason", order.orderErrReason);
        } catch (JSONException e) {
            UniSdkUtils.w("UniSDK OrderInfo", e.getMessage());
        }
        return json;
    }

    /** Registers one product of the JF server's list: {"pid", "name", "pay_channel", "sdk_pid"}. */
    public static void regJFProduct(String productJson) {
        try {
            JSONObject product = new JSONObject(productJson);
            // Text that isn't JSON, or a product without "pid", throws here and is only logged, so
            // nothing is registered.
            JF_PRODUCTS.put(product.getString("pid"), product);
        } catch (JSONException e) {
            UniSdkUtils.e("UniSDK OrderInfo", "regJFProduct: " + e.getMessage());
        }
    }

    /** The pay channel the JF server gave the product, or null. */
    static String jfPayChannel(String pid) {
        // The null check comes first because ConcurrentHashMap rejects null keys.
        JSONObject product = pid == null ? null : JF_PRODUCTS.get(pid);
        return product == null ? null : product.optString("pay_channel", null);
    }
}

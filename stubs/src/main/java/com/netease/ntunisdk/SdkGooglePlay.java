// Stand-in for the Google Play billing pay channel ("google_play"), a billing service that can't be
// had: an order is unpaid (status 3) unless a test's own call, setPaid, put a purchase of its
// product in the store; a paid order is status 2. The store's product details (price, currency,
// title) are PRODUCTS, which a run or a test fills; querySkuDetails answers from them.
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkApplication;
import com.netease.ntunisdk.base.SkuDetailsInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SdkGooglePlay extends SdkApplication {
    private static final String CHANNEL = "google_play";
    private static final Set<String> PURCHASES = Collections.synchronizedSet(new HashSet<String>());
    public static final Map<String, SkuDetailsInfo> PRODUCTS = new ConcurrentHashMap<String, SkuDetailsInfo>();

    /** Only for a test's own call: the store holds a purchase of this product id (null: none at all). */
    public static void setPaid(String productId) {
        if (productId == null) {
            PURCHASES.clear();
        } else {
            PURCHASES.add(productId);
        }
    }

    public SdkGooglePlay(Context ctx) {
        super(ctx);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        listener.finishInit(0);
    }

    /** The order's product in this store: its own id for google_play, else the game's. */
    @Override
    public void checkOrder(OrderInfo order) {
        String productId = order.getSdkPids().get(CHANNEL);
        if (TextUtils.isEmpty(productId)) {
            productId = order.getProductId();
        }
        if (PURCHASES.contains(productId)) {
            order.setOrderStatus(2);
        } else {
            order.setOrderStatus(3);
            order.setOrderErrReason("unpaid");
        }
        checkOrderDone(order);
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    /** The details of the products the store has, to the product listener. */
    @Override
    public void querySkuDetails(String type, List<String> productIds) {
        List<SkuDetailsInfo> list = new ArrayList<SkuDetailsInfo>();
        for (String id : productIds) {
            if (PRODUCTS.containsKey(id)) {
                list.add(PRODUCTS.get(id));
            }
        }
        if (querySkuDetailsListener != null) {
            querySkuDetailsListener.querySkuDetailsFinished(list);
        }
    }
}

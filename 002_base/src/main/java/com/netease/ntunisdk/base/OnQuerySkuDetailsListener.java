/*
 * A single callback receiving the list of product details that a query returned.
 */
package com.netease.ntunisdk.base;

import java.util.List;

/** The game's listener for a pay channel's product details. */
public interface OnQuerySkuDetailsListener {
    void querySkuDetailsFinished(List<SkuDetailsInfo> list);
}

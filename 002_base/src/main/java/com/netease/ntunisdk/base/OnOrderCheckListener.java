/*
 * Two callbacks per order: one for its checked status and one for its consumption.
 */
package com.netease.ntunisdk.base;

/** The game's listener for orders: status 2 paid, 3 failed; then consumed. */
public interface OnOrderCheckListener {
    void orderCheckDone(OrderInfo order);

    void orderConsumeDone(OrderInfo order);
}

package com.netease.insightar.ar;

/**
 * ar光线参数估计: the light estimate the AR engine returns to its own native calls; no Java reads it.
 */
public class InsightARLightEstimate {
}

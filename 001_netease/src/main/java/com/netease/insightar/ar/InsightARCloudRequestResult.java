/*
 * Empty result object, passed unchanged to InsightARSession.onRecieveCloudResult.
 */
package com.netease.insightar.ar;

/**
 * 上云结果返回的接口封装
 */
public class InsightARCloudRequestResult {

    public InsightARCloudRequestResult()
    {

    }
}

/*
 * Shared network settings that NetUtils reads for its clock check. GET_NETWORK_TIME_URL is null
 * until it is set, and the two timeouts are passed to FetchUrl as they stand.
 */
package com.netease.mpay.oversea.task.net;

/**
 * Network settings; MpayAppInstance sets them at init.
 */
public class NetConsts {
    public static String GET_NETWORK_TIME_URL;
    public static int NETWORK_CONNECTION_TIMEOUT = 15000;
    public static int NETWORK_SOCKET_TIMEOUT = 15000;
}

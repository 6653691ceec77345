/*
 * Lets each login channel supply its own re-login, returning the server's provider info wrapped in
 * a DataStructure.StInfo.
 */
package com.netease.mpay.oversea.task.login;

import com.netease.mpay.oversea.task.DataStructure;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

/**
 * A blocking re-login; runs off the main thread.
 */
public interface LoginStrategy {
    DataStructure.StInfo<ProviderInfoResponse> login();
}

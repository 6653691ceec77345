/*
 * Runs nickname and chat-text reviews on one shared worker thread and waits at most three seconds
 * for each. A review that fails or runs late comes back as a result JSON with code 100 and regex
 * "-1". initSDK must run first, because the callables get the application context it stores.
 */
package com.netease.environment;

import android.content.Context;

import com.netease.environment.task.ReviewNicknameCallable;
import com.netease.environment.task.ReviewWordsCallable;
import com.netease.environment.utils.JsonUtils;
import com.netease.environment.utils.LogUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Entry of the word review: nicknames and chat texts are checked against the regex rules by the
 * review callables, on a worker thread with a time limit.
 */
public class EnvManager {
    private static final String TAG = EnvManager.class.getSimpleName();
    private static final long REVIEW_TIMEOUT_MS = 3000;
    /**
     * A single thread, so reviews run one after another and a slow review holds up the next.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    /**
     * Null until initSDK runs; reviews made earlier hand null to the callables.
     */
    private static Context sContext;

    public static void initSDK(Context context, String gameId, String secretKey) {
        LogUtils.info(TAG, "initSDK gameId = " + gameId);
        sContext = context.getApplicationContext();
    }

    public static String reviewNickname(String nickname) {
        return review(new ReviewNicknameCallable(sContext, nickname));
    }

    public static String reviewWords(String content, String level, String channel) {
        LogUtils.info(TAG, "reviewWords level = " + level + ", channel = " + channel);
        return review(new ReviewWordsCallable(sContext, content));
    }

    // A review that runs past the limit is interrupted: the callables then answer "time out".
    private static String review(Callable<String> task) {
        Future<String> future = sExecutor.submit(task);
        try {
            // The caller's thread blocks here for up to 3000 ms.
            return future.get(REVIEW_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // The worker is interrupted so that it does not keep running for a caller that has
            // already given up.
            future.cancel(true);
            return JsonUtils.getResultJsonString(100, "time out", "-1");
        } catch (Exception e) {
            LogUtils.info(TAG, "review error: " + e);
            // Interrupted waits and exceptions thrown by the callable end up here. String.valueOf
            // turns a null message into "null".
            return JsonUtils.getResultJsonString(100, String.valueOf(e.getMessage()), "-1");
        }
    }
}

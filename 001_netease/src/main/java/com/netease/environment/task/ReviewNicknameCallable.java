/*
 * Screens a nickname against named regular expressions and returns a JSON result string from
 * JsonUtils: 100 for empty input or interruption, 202 with the matching key on the first hit, 200
 * when nothing matches. The patterns come from a file decrypted with the SdkData RC4 key and
 * parsed as JSON, or from DefaultRegex when that parse fails; they sit under "regex" then
 * "nickname". A cancel that interrupts the running thread stops the scan between patterns.
 */
package com.netease.environment.task;

import android.content.Context;

import com.netease.environment.config.SdkData;
import com.netease.environment.model.DefaultRegex;
import com.netease.environment.utils.FileUtils;
import com.netease.environment.utils.JsonUtils;
import com.netease.environment.utils.LogUtils;
import com.netease.environment.utils.RC4Utils;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ReviewNicknameCallable implements Callable<String> {
    private final String TAG = ReviewNicknameCallable.class.getSimpleName();
    private Context mContext;
    private String mContent;

    public ReviewNicknameCallable(Context _context, String _content) {
        mContext = _context;
        mContent = _content;
    }

    @Override
    public String call() throws Exception {
        // Null or empty input is rejected before any file read, with "-1" as the key.
        if (mContent == null || mContent.isEmpty()) {
            return JsonUtils.getResultJsonString(100, "param is null or empty", "-1");
        }

        String regexString = FileUtils.readFile(FileUtils.getRegexFilePath(mContext));
        // RC4解密
        regexString = RC4Utils.decryptData(regexString, SdkData.getRC4Key());

        JSONObject regexObject = null;
        // If the decrypted text is not valid JSON, the exception is only printed and regexObject
        // stays null, which selects the built-in defaults below.
        try {
            regexObject = new JSONObject(regexString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (regexObject == null) {
            LogUtils.info(TAG, "use default regex data");
            // 读取默认的正则
            regexObject = new DefaultRegex().getRegexObject();
        }

        // 处理nickname，遍历keys
        JSONObject nicknameObject = regexObject.optJSONObject("regex").optJSONObject("nickname");
        Iterator<String> keys = nicknameObject.keys();

        String keyValue = null;
        // Keys are tried in the JSONObject's iteration order, and each pattern is compiled
        // case-insensitively on every call; find() succeeds on a match anywhere in the text, so a
        // substring is enough, and the first matching key is returned as the reason.
        while (keys.hasNext()) {
            keyValue = keys.next();
            Pattern pattern = Pattern.compile(nicknameObject.optString(keyValue), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(mContent);
            if (matcher.find()) {
                return JsonUtils.getResultJsonString(202, "shield", keyValue);
            }

            // Thread.interrupted() clears the flag as it reads it, and it is checked only after a
            // pattern misses, so one slow pattern is never cut short.
            if (Thread.interrupted()) {
                return JsonUtils.getResultJsonString(100, "time out", "-1");
            }
        }

        // Reached only when every nickname pattern missed.
        return JsonUtils.getResultJsonString(200, "pass", "-1");
    }
}

/*
 * ConfigParams turns a download configuration response, either plain JSON or Base64-encoded JSON,
 * into public fields. These fields hold the CDN links with their integer weights and a running
 * total, the slow-CDN removal thresholds, the reporting settings, the IP picker settings and an
 * optional LVS IP list. A static map caches parsed instances by project id, and callers put and
 * get entries explicitly. changeUrlWeightAtIndex rewrites one weight and keeps totalWeight equal
 * to the sum of all weights.
 */
package com.netease.download.config;

import android.text.TextUtils;
import android.util.Base64;

import com.netease.download.util.LogUtil;
import com.netease.ntunisdk.base.ReplacebyPatch;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParams {

    private static final String TAG = "ConfigParams";

    /**
     * A plain HashMap with no locking in the shown code, holding one entry per project id; a later
     * put for the same id replaces the earlier one.
     */
    private static Map<String, ConfigParams> sConfigCache = new HashMap<>();
    public int[] weights; //权重
    /**
     * Sum of all entries in weights, kept in step by the constructor and by
     * changeUrlWeightAtIndex.
     */
    public int totalWeight;
    public String[] cdnArray; //下载链接
    public String reportUrl; //上报链接
    public String pickerUrl;
    public String[] reportIpArray; //上报IP地址
    public String[] lvsipArray; //LvsIp地址数组，首项为"ListLVSIP"
    public boolean removable; //是否踢除较慢的CDN
    public boolean report;//是否上报
    public boolean ipDnsPicker;
    public int removeSlowCDNTopSpeed;
    public int removeSlowCDNPercent;
    public int removeSlowCDNSpeed;
    public int removeSlowCDNTime;
    public int splitThreshold;

    public ConfigParams() {


    }

    public String[] getCdnArray() {
        return cdnArray;
    }

    public int[] getWeights() {
        return weights;
    }

    /**
     * Tries the response as JSON first and, only if that fails, Base64-decodes it and tries again.
     * If both attempts fail, every field keeps its default and isValid returns false.
     */
    public ConfigParams(String resp) {
        JSONObject jsonObject = null;
        boolean isConfigSuccess = true;
        try {
            jsonObject = new JSONObject(resp);
        } catch (JSONException e) {
            LogUtil.w(TAG, "" + e);
            isConfigSuccess = false;
        }
        //使用Base64解码
        if (!isConfigSuccess) {
            // The decoded bytes become a String through the platform default charset before the
            // second JSON attempt.
            String configDesc = new String(Base64.decode(resp.getBytes(), Base64.DEFAULT));
            LogUtil.i(TAG, "config json content=" + configDesc);
            try {
                jsonObject = new JSONObject(configDesc);
                isConfigSuccess = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (isConfigSuccess) {
            try {
                JSONArray cdnList = jsonObject.optJSONArray("CDNList");
                // A missing or empty CDNList returns early with cdnArray still null, so hasCdnList
                // and isValid report false and no other key is read.
                if (cdnList == null || cdnList.length() <= 0) return;
                cdnArray = new String[cdnList.length()];
                weights = new int[cdnList.length()];
                totalWeight = 0;
                for (int i = 0; i != cdnArray.length; ++i) {
                    String originalStr = cdnList.getString(i);
                    //链接在<之前，权重在<和>之间
                    cdnArray[i] = originalStr.substring(0, originalStr.indexOf("<"));
                    weights[i] = Integer.parseInt(originalStr.substring(originalStr.indexOf("<") + 1, originalStr.indexOf(">")));
                    totalWeight += weights[i];
                }

                // The remaining keys use getString and parseInt, so a missing key or a non-numeric
                // value throws at that point. Fields parsed before it keep their values and the
                // rest stay at defaults, while cdnArray and weights are already filled.
                removable = "yes".equals(jsonObject.getString("Removable"));
                splitThreshold = Integer.parseInt(jsonObject.getString("SplitThreshold"));
                removeSlowCDNTopSpeed = Integer.parseInt(jsonObject.getString("RemoveSlowCDNTopSpeed"));
                removeSlowCDNPercent = Integer.parseInt(jsonObject.getString("RemoveSlowCDNPercent"));
                removeSlowCDNSpeed = Integer.parseInt(jsonObject.getString("RemoveSlowCDNSpeed"));
                removeSlowCDNTime = Integer.parseInt(jsonObject.getString("RemoveSlowCDNTime"));
                // parseBoolean gives true only for "true" in any letter case, whereas Removable
                // above must equal "yes" exactly.
                report = Boolean.parseBoolean(jsonObject.getString("Report"));
                reportUrl = jsonObject.getString("ReportUrl");
                JSONArray listReportIP = jsonObject.optJSONArray("ReportIP");
                // An absent ReportIP gives an empty array rather than null.
                reportIpArray = new String[listReportIP == null ? 0 : listReportIP.length()];
                for (int i = 0; i != reportIpArray.length; ++i) {
                    reportIpArray[i] = listReportIP.getString(i);
                }

                //IPDNS挑选
                ipDnsPicker = Boolean.parseBoolean(jsonObject.getString("IPDNSPicker"));
                pickerUrl = jsonObject.getString("PickerURL");

                JSONArray listLvsip = jsonObject.optJSONArray("ListLVSIP");
                if (listLvsip != null && listLvsip.length() > 0) {
                    // The array holds one extra slot because index 0 is the "ListLVSIP" marker;
                    // two addresses produce length 3, with the addresses at 1 and 2.
                    lvsipArray = new String[listLvsip.length() + 1];
                    lvsipArray[0] = "ListLVSIP";
                    for (int i = 1; i != lvsipArray.length; ++i) {
                        lvsipArray[i] = listLvsip.getString(i - 1);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.e(TAG, "config parse error!");
        }
    }

    public String[] getLvsipArray() {
        return lvsipArray;
    }

    public String[] getReportIpArray() {
        return reportIpArray;
    }

    public int getSplitThreshold() {
        return splitThreshold;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    /**
     * The weight changes only when the link at pIndex equals pUrl. totalWeight moves by the
     * difference: with weights [30,70] and a total of 100, setting index 0 to 10 gives
     * 100-(30-10)=80. An index out of range, or a null cdnArray, throws.
     */
    public void changeUrlWeightAtIndex(int pIndex, String pUrl, int pWeight) {
        if (TextUtils.isEmpty(cdnArray[pIndex]) || !cdnArray[pIndex].equals(pUrl)) {
            LogUtil.e(TAG, "changeUrlWeightAtIndex invalid");
            return;
        }
        totalWeight -= (weights[pIndex] - pWeight);
        weights[pIndex] = pWeight;
    }


    public boolean hasCdnList() {
        return cdnArray != null && cdnArray.length > 0;
    }

    /**
     * Makes the same check as hasCdnList: a config is usable only when at least one CDN link was
     * parsed.
     */
    public boolean isValid() {
        return cdnArray != null && cdnArray.length != 0;
    }

    public static ConfigParams getCacheByProjectId(String projectId) {
        return sConfigCache.get(projectId);
    }

    public static void putCacheByProjectId(String projectId, ConfigParams pParams) {
        sConfigCache.put(projectId, pParams);
    }

    public int getTotalWeight() {
        return totalWeight;
    }

    @Override
    public String toString() {
        return "ConfigParams{" +
                "cdnArray=" + Arrays.toString(cdnArray) +
                "weights=" + Arrays.toString(weights) +
                ", removable=" + removable +
                ", removeSlowCDNTopSpeed=" + removeSlowCDNTopSpeed +
                ", removeSlowCDNPercent=" + removeSlowCDNPercent +
                ", removeSlowCDNSpeed=" + removeSlowCDNSpeed +
                ", removeSlowCDNTime=" + removeSlowCDNTime +
                ", splitThreshold=" + splitThreshold +
                ", report=" + report +
                ", reportUrl='" + reportUrl + '\'' +
                ", reportIpArray='" + Arrays.toString(reportIpArray) + '\'' +
                ", ipDnsPicker=" + ipDnsPicker +
                ", pickerURL='" + pickerUrl + '\'' +
                ", lvsipArray=" + Arrays.toString(lvsipArray) +
                '}';
    }


    private void supportPatch() {
        LogUtil.v("patch", ReplacebyPatch.class.toString());
    }
}

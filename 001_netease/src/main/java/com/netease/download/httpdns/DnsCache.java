/*
 * Keeps two static caches that map a name to a CacheUnit, one for edge nodes and one for target
 * nodes. appendEdgeNodeUnit and appendTargetNodeUnit fill them from arrays whose first element is
 * a key. They also store, under the requested domain, one combined unit holding every entry that
 * StrUtil.isIpAddrDomain accepts. A CacheUnit walks its address array with a cursor: getTopIpAddr
 * reads the current address and changeIpAddr advances to the next. Both maps are plain shared
 * HashMaps that stay filled until clear is called.
 */
package com.netease.download.httpdns;

import com.netease.download.util.LogUtil;
import com.netease.download.util.StrUtil;
import com.netease.ntunisdk.base.ReplacebyPatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * httpdns的cache内容管理，包含edgeNodeCache节点，和target节点
 */
public class DnsCache {

    /**
     * HttpDns edge节既可以是域名也可以使ip网络使包的序列
     *
     */
    public static Map<String, CacheUnit> sHttpdnsEdgeNodeMap = new HashMap<>();
    /**
     * target节点既可以是域名也可以使ip，网络包的序列
     */
    public static Map<String, CacheUnit> sHttpdnsTargetNodeMap = new HashMap<>();

    /**
     * HashMap.get gives null when the domain was never appended or the cache was cleared.
     */
    public static CacheUnit getEdgeNodeCachedUnit(String pDomain) {
        return sHttpdnsEdgeNodeMap.get(pDomain);
    }

    /**
     * Returns the first key, other than pDomain, whose unit lists ip exactly, or an empty string
     * if none does; when several match, HashMap iteration order decides which one is returned.
     */
    public static String getCdnIndex(String ip, String pDomain) {
        Set<String> keySet = sHttpdnsEdgeNodeMap.keySet();
        Iterator<String> iterator = keySet.iterator();
        String key;
        while (iterator.hasNext()) {
            key = iterator.next();
            // The pDomain entry is the combined unit built by appendEdgeNodeUnit, so it would
            // match almost any address and is skipped.
            if (pDomain.equals(key)) {
                continue;
            }
            CacheUnit cacheUnit = sHttpdnsEdgeNodeMap.get(key);
            boolean hasIp = cacheUnit.hasIp(ip);
            if (hasIp) {
                return key;
            }
        }
        return "";
    }

    /**
     * Every existing key gets a fresh unit with its cursor reset, and all of them share the same
     * pAddresses array; replacing the values of existing keys is not a structural change, so
     * iterating the key set here does not throw.
     */
    public static void replaceCacheUnit(String[] pAddresses) {
        Set<String> keySet = sHttpdnsEdgeNodeMap.keySet();
        for (String key : keySet) {
            sHttpdnsEdgeNodeMap.put(key, new CacheUnit(pAddresses));
        }
    }

    public static CacheUnit getTargetNodeCachedUnit(String pDomain) {
        return sHttpdnsTargetNodeMap.get(pDomain);
    }

    static void appendEdgeNodeUnit(String pDomain, List<String[]> pAddresses) {
        List<String> allIps = new ArrayList<>();
        if (pAddresses != null && pAddresses.size() > 0) {
            for (String[] ips : pAddresses) {
                if (ips != null && ips.length > 0) {
                    // A one-element array yields an empty unit, whose getTopIpAddr returns null.
                    String[] ipArray = new String[ips.length - 1];
                    for (int i = 0; i < ipArray.length; i++) {
                        ipArray[i] = ips[i + 1];
                    }
                    sHttpdnsEdgeNodeMap.put(ips[0], new CacheUnit(ipArray));

                    //添加到另一个地图
                    for (String ip : ips) {
                        if (StrUtil.isIpAddrDomain(ip)) {
                            allIps.add(ip);
                        }
                    }
                }
            }
            String[] allIpArray = new String[allIps.size()];
            allIps.toArray(allIpArray);
            // This put runs after the loop, so it overwrites any per-array entry whose key equals
            // pDomain.
            sHttpdnsEdgeNodeMap.put(pDomain, new CacheUnit(allIpArray));
        }
    }

    static void appendTargetNodeUnit(String pDomain, List<String[]> pAddresses) {
        List<String> allIps = new ArrayList<>();
        if (pAddresses != null && pAddresses.size() > 0) {
            for (String[] ips : pAddresses) {
                if (ips != null && ips.length > 0) {
                    // Unlike the edge map, the target unit keeps the whole array, key included.
                    sHttpdnsTargetNodeMap.put(ips[0], new CacheUnit(ips));
                    //添加到另一个地图
                    for (String ip : ips) {
                        if (StrUtil.isIpAddrDomain(ip)) {
                            allIps.add(ip);
                        }
                    }
                }
            }
            String[] allIpArray = new String[allIps.size()];
            allIps.toArray(allIpArray);
            sHttpdnsTargetNodeMap.put(pDomain, new CacheUnit(allIpArray));
        }
    }

    public static void clear(){
        sHttpdnsEdgeNodeMap.clear();
        sHttpdnsTargetNodeMap.clear();
    }

    public static class CacheUnit{
        /**
         * A value of -1 means no address has been read yet.
         */
        int index;
        String[] ipAddresses;
        boolean usedUp;

        CacheUnit(String[] pIpAddrList) {
            ipAddresses = pIpAddrList;
            index = -1;
            usedUp = false;
            isUseIp = false;
        }

        /**
         * 每次访问使用的地址
         */
        public String getTopIpAddr() {
            if(ipAddresses != null && getIpAddrListSize() != 0){
                // The modulo wraps the cursor. With two addresses and index 3, element 1 is
                // returned.
                if(index == -1) index = 0;
                return ipAddresses[index % getIpAddrListSize()];
            } else {
                return null;
            }
        }

        /**
         * @return 是否已轮换完所有ip地址
         */
        public boolean changeIpAddr() {
            // usedUp is tested against the index before it is incremented and never resets. With
            // two addresses and index 0, the first call returns false and the second returns true.
            if(!usedUp ) usedUp = index >= getIpAddrListSize() - 1;
            index ++;
            isUseIp = true;
            return usedUp;
        }

        public int getIpAddrListSize() {
            return ipAddresses == null ? 0 : ipAddresses.length;
        }

        /**
         * This is true once the cursor has moved past the last element; an empty unit stays at -1,
         * so it never stops.
         */
        public boolean isStop(){
            boolean stop = false;
            if(index >= getIpAddrListSize()){
                stop = true;
            }
            return stop;
        }

        public int getIndex(){
            return index;
        }

        public boolean hasIp(String ip) {
            boolean result = false;
            for (String ipAddr : ipAddresses) {
                if (ipAddr.equals(ip)) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        public String[] getIpAddrList(){
            return ipAddresses;
        }

        public boolean isUseIp() {
            return isUseIp;
        }

        /**
         * Only changeIpAddr sets this flag, and only the constructor clears it.
         */
        boolean isUseIp;

        @Override
        public String toString() {
            return "CacheUnit{" +
                    "index=" + index +
                    ", ipAddresses=" + Arrays.toString(ipAddresses) +
                    ", usedUp=" + usedUp +
                    '}';
        }
    }
    /**
     * Logs the class name of ReplacebyPatch at verbose level under the tag "patch".
     */
    private void supportPatch() {
        LogUtil.v("patch", ReplacebyPatch.class.toString());
    }
}

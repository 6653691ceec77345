/*
 * Turns the bytes received since construction into an average speed, then judges a CDN slow
 * against thresholds from ConfigParams. Callers add bytes with mark, refresh the speed with
 * calculate, and then call check. check reads the last calculated speed, so skipping calculate
 * compares zero or a stale value. The per-file top-speed map is static and shared by every
 * instance.
 */
package com.netease.download.check;

import com.netease.download.config.ConfigParams;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Measures bytes over time and tells when a CDN is slow by the config's RemoveSlowCDN* rules. */
public class CheckTime {

    /** Fastest part speed (bytes/s) seen per file, the reference for RemoveSlowCDNPercent. */
    private static final Map<String, Double> sTopSpeed = new ConcurrentHashMap<>();

    private final long mStart = System.currentTimeMillis();
    private long mBytes;
    private double mAverageSpeed;

    public static CheckTime newInstance() {
        return new CheckTime();
    }

    public void mark(long pBytes) {
        mBytes += pBytes;
    }

    public void calculate() {
        // Clamped to 1 ms so that a calculate right after construction never divides by zero.
        long elapsed = Math.max(1, System.currentTimeMillis() - mStart);
        mAverageSpeed = mBytes * 1000D / elapsed;
    }

    /** Bytes per second. */
    public double getAverageSpeed() {
        return mAverageSpeed;
    }

    /**
     * After RemoveSlowCDNTime seconds, a removable CDN is slow when it runs below RemoveSlowCDNSpeed
     * KB/s, or below RemoveSlowCDNPercent % of the file's fastest CDN (counted up to
     * RemoveSlowCDNTopSpeed KB/s).
     */
    public boolean check(String pFileId, ConfigParams pConfig) {
        if (pConfig == null || !pConfig.removable || pFileId == null) {
            return false;
        }
        Double top = sTopSpeed.get(pFileId);
        // A faster reading raises the file's reference even during the grace period, before any
        // slowness is judged.
        if (top == null || top < mAverageSpeed) {
            sTopSpeed.put(pFileId, mAverageSpeed);
            top = mAverageSpeed;
        }
        if (System.currentTimeMillis() - mStart < pConfig.removeSlowCDNTime * 1000L) {
            return false;
        }
        double speedKb = mAverageSpeed / 1024D;
        // Example: with a top of 2048 KB/s, a cap of 1000 and a percent of 30, topKb is 1000. A
        // CDN at 250 KB/s is then slow, since 25000 < 30000.
        double topKb = Math.min(top / 1024D, pConfig.removeSlowCDNTopSpeed);
        return speedKb < pConfig.removeSlowCDNSpeed || speedKb * 100 < topKb * pConfig.removeSlowCDNPercent;
    }
}

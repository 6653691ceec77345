/*
 * Compares the device zone's standard offset, which ignores daylight saving, with eight hours
 * (28,800,000 ms).
 */
package com.netease.download.util;

import java.util.TimeZone;

public class TimeZoneUtil {

    /** True when the device's zone is UTC+8. */
    public static boolean isZoneEast8() {
        return TimeZone.getDefault().getRawOffset() == 8 * 3600 * 1000;
    }
}

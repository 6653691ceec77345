/*
 * Lists AR engine availability results, each with a fixed int code that InsightARError matches to
 * a name.
 */
package com.netease.insightar.ar;

/**
 * Whether an AR engine can run on this device; 0 is Available. The device codes are those the
 * older session's support check returns (1 camera, 15 architecture, 20 sensors, 21 OS version).
 */
public enum AREnginesAvailability {
    Available(0),
    Unknown_Error(-1),
    Device_Camere_Disable(1),
    AREngine_NotInstalled(2),
    Check_Timeout(3),
    AREngine_Too_Old(4),
    JVM_Error(5),
    Device_Arch_NotSupport(15),
    Device_NO_IMU(20),
    Device_OS_NotSupport(21);

    /**
     * Codes are unique, so a code maps back to at most one constant.
     */
    private final int value;

    AREnginesAvailability(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

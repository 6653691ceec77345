/*
 * Turns an error code into a name by matching it against the AREnginesAvailability codes.
 */
package com.netease.insightar.ar;

/**
 * The text sent with an error code to OnInsightARCallback.onARError.
 */
public class InsightARError {

    /**
     * The name of the matching AREnginesAvailability, or "Unknown error N".
     */
    public static String getErrorMessage(int errorCode) {
        // A linear scan: 20 gives "Device_NO_IMU", and 7, which matches no code, gives "Unknown
        // error 7".
        for (AREnginesAvailability availability : AREnginesAvailability.values()) {
            if (availability.getValue() == errorCode) {
                return availability.name();
            }
        }
        return "Unknown error " + errorCode;
    }
}

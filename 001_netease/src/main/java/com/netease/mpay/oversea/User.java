/*
 * Plain data holder for a signed-in account: its id, token, device id and bound login types.
 */
package com.netease.mpay.oversea;

/**
 * The signed-in account handed to MpayLoginCallback; boundTypes holds LoginType codes.
 */
public class User {
    public String uid;
    public String token;
    public String deviceId;
    public int[] boundTypes;

    public User(String uid, String token, String deviceId, int[] boundTypes) {
        this.uid = uid;
        this.token = token;
        this.deviceId = deviceId;
        // A null list becomes an empty array, so callers can loop over boundTypes without a null
        // check.
        this.boundTypes = boundTypes == null ? new int[0] : boundTypes;
    }
}

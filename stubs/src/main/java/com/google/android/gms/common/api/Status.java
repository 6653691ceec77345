// Stand-in for Google Play services' Status (com.google.android.gms.common.api): the status code
// of a result (ConnectionResult codes).
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}

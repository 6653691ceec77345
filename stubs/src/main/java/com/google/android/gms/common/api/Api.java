// Stand-in for Google Play services' Api (com.google.android.gms.common.api): names one API
// (sign-in, games) that a GoogleApiClient connects to; O is the type of its options.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

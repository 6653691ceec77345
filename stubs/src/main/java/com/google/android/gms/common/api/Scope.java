// Stand-in for Google Play services' Scope (com.google.android.gms.common.api): an OAuth scope
// that the sign-in options ask for.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}

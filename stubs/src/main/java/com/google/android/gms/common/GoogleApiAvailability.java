// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common).
// Whether Play services are usable is this stand-in's state: a run or a test sets
// GoogleApiAvailability.availability to a ConnectionResult code (SUCCESS unless set).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    public static volatile int availability = ConnectionResult.SUCCESS;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the field and ignores context; the library checks the installed Play services.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }
}

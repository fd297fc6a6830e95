/*
 * Always SUCCESS; Play services actually checks the device.
 */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check: Play services count as available.
 */
public final class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}

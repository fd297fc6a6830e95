/*
 * Only SUCCESS is defined; Play services defines many more codes.
 */
package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result: only the constant this project reads.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}

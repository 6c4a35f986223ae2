/*
 * Stand-in for Google Play services' base library: ConnectionResult. Here it only carries the
 * status code the app compares against SUCCESS.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): the status
// codes of the Play services check and of a failed client connection.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int INTERNAL_ERROR = 8;

    /**
     * Ignores errorCode, unlike the SDK's class, which keeps it for getErrorCode.
     */
    public ConnectionResult(int errorCode) {
    }
}

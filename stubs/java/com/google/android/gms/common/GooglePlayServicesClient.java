// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesClient): a
// client that connects to the services, and the callback interfaces its users implement. The app
// connects only through LocationClient itself, so connect and the like are LocationClient's own.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {
    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}

// Stand-in helper for Google Play services location and maps (not an SDK class): it listens to
// Android's LocationManager (GPS and network providers) and hands each fix on, on the main thread,
// so the stand-ins get their fixes the way a device gets them (a Robolectric test sets one with
// ShadowLocationManager.simulateLocation or setLastKnownLocation). On start it also hands on the
// newest last known fix, as the fused provider answers at once when it already has one.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class StandInLocationFeed {
    private static final String TAG = "LocationStandIn";
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    public interface Receiver {
        void onFix(Location location);
    }

    private final Context _context;
    private final Receiver _receiver;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private boolean _started;

    private final android.location.LocationListener _listener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
        }
    };

    public StandInLocationFeed(Context context, Receiver receiver) {
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        _receiver = receiver;
    }

    public synchronized void start() {
        if (_started) {
            return;
        }
        LocationManager manager = locationManager();
        if (manager == null) {
            Log.w(TAG, "No LocationManager: no fixes");
            return;
        }
        _started = true;
        for (String provider : PROVIDERS) {
            try {
                manager.requestLocationUpdates(provider, 0L, 0f, _listener, Looper.getMainLooper());
            }
            catch (IllegalArgumentException | SecurityException ex) {
                Log.w(TAG, "Provider " + provider + " not available: " + ex.getMessage());
            }
        }
        final Location last = lastKnownLocation(_context);
        if (last != null) {
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(last);
                }
            });
        }
    }

    public synchronized void stop() {
        if (!_started) {
            return;
        }
        _started = false;
        LocationManager manager = locationManager();
        if (manager != null) {
            manager.removeUpdates(_listener);
        }
    }

    /** The newest last known fix of the GPS and network providers, or null. */
    public static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            catch (IllegalArgumentException | SecurityException ex) {
                // Provider missing or not allowed: skip it.
            }
        }
        return best;
    }

    private void deliver(Location location) {
        synchronized (this) {
            if (!_started) {
                return;
            }
        }
        _receiver.onFix(new Location(location));
    }

    private LocationManager locationManager() {
        return (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
    }
}

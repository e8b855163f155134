// Stand-in for Google Play services location (com.google.android.gms.location.LocationClient), the
// fused location client. connect() connects on the main thread's next turn and calls onConnected;
// requestLocationUpdates hands each fix of Android's LocationManager (GPS and network providers,
// through StandInLocationFeed) to the listener on the main thread; disconnect stops all updates.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Imitates the fused location client, but connect succeeds on the main thread's next turn whenever
 * the system gives a LocationManager, rather than by reaching Play services, and each listener
 * then gets raw GPS and network fixes.
 */
public class LocationClient implements GooglePlayServicesClient {
    private final Context _context;
    private final ConnectionCallbacks _connectionCallbacks;
    private final OnConnectionFailedListener _connectionFailedListener;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, StandInLocationFeed> _feeds = new HashMap<LocationListener, StandInLocationFeed>();
    private boolean _connecting;
    private boolean _connected;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        _connectionCallbacks = connectionCallbacks;
        _connectionFailedListener = connectionFailedListener;
    }

    public synchronized void connect() {
        if (_connecting || _connected) {
            return;
        }
        _connecting = true;
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean available;
                synchronized (LocationClient.this) {
                    if (!_connecting) {
                        return; // disconnected meanwhile
                    }
                    _connecting = false;
                    available = _context.getSystemService(Context.LOCATION_SERVICE) instanceof LocationManager;
                    _connected = available;
                }
                if (available) {
                    if (_connectionCallbacks != null) {
                        _connectionCallbacks.onConnected(null);
                    }
                }
                else if (_connectionFailedListener != null) {
                    _connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.INTERNAL_ERROR));
                }
            }
        });
    }

    public synchronized void disconnect() {
        _connecting = false;
        _connected = false;
        for (StandInLocationFeed feed : _feeds.values()) {
            feed.stop();
        }
        _feeds.clear();
    }

    public synchronized boolean isConnected() {
        return _connected;
    }

    public synchronized boolean isConnecting() {
        return _connecting;
    }

    /**
     * Unlike the real client, this stub ignores the request: its priority and intervals neither
     * throttle nor filter the fixes the listener gets.
     */
    public synchronized void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        if (!_connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        StandInLocationFeed old = _feeds.remove(listener);
        if (old != null) {
            old.stop();
        }
        StandInLocationFeed feed = new StandInLocationFeed(_context, new StandInLocationFeed.Receiver() {
            @Override
            public void onFix(Location location) {
                listener.onLocationChanged(location);
            }
        });
        _feeds.put(listener, feed);
        feed.start();
    }
}

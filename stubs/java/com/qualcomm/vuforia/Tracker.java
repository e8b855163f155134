// Stands in for the Vuforia SDK (a device: camera and tracker). Plain replacement, only the members
// the app calls.
package com.qualcomm.vuforia;

/** A tracker finds its targets in the camera frames while it is started. */
public abstract class Tracker {
    private volatile boolean _started;

    Tracker() {
    }

    public boolean start() {
        if (!Vuforia.isInitialized()) {
            return false;
        }
        _started = true;
        return true;
    }

    public void stop() {
        _started = false;
    }

    boolean isStarted() {
        return _started;
    }
}

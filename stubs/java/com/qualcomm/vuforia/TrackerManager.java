// Stands in for the Vuforia SDK (a device: camera and tracker). Plain replacement, only the members
// the app calls.
package com.qualcomm.vuforia;

/** Creates and holds the trackers. The stand-in has one kind: the ImageTracker. */
public final class TrackerManager {
    private static final TrackerManager INSTANCE = new TrackerManager();

    private ImageTracker _imageTracker;

    private TrackerManager() {
    }

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    /** Returns the tracker of this type, created if need be, or null before Vuforia.init. */
    public synchronized Tracker initTracker(int type) {
        if (!Vuforia.isInitialized() || type != ImageTracker.getClassType()) {
            return null;
        }
        if (_imageTracker == null) {
            _imageTracker = new ImageTracker();
        }
        return _imageTracker;
    }

    public synchronized Tracker getTracker(int type) {
        return type == ImageTracker.getClassType() ? _imageTracker : null;
    }

    public synchronized boolean deinitTracker(int type) {
        if (type != ImageTracker.getClassType() || _imageTracker == null) {
            return false;
        }
        _imageTracker.stop();
        _imageTracker = null;
        return true;
    }

    synchronized void reset() {
        if (_imageTracker != null) {
            _imageTracker.stop();
            _imageTracker = null;
        }
    }
}

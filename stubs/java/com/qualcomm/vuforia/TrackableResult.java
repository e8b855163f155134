// Stands in for the Vuforia SDK (a device: camera and tracker). Plain replacement, only the members
// the app calls. The stand-in tracks no poses: a result says only which target was found.
package com.qualcomm.vuforia;

/** A target found in a camera frame. */
public final class TrackableResult {
    private final Trackable _trackable;

    TrackableResult(Trackable trackable) {
        _trackable = trackable;
    }

    public Trackable getTrackable() {
        return _trackable;
    }
}

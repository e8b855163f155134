// Stands in for the Vuforia SDK (a device: camera and tracker). Plain replacement, only the members
// the app calls.
package com.qualcomm.vuforia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the trackers found in one camera frame. Immutable, so any thread may read it. */
public final class State {
    private final List<TrackableResult> _results;

    private State(List<TrackableResult> results) {
        _results = Collections.unmodifiableList(results);
    }

    public int getNumTrackableResults() {
        return _results.size();
    }

    public TrackableResult getTrackableResult(int index) {
        return index >= 0 && index < _results.size() ? _results.get(index) : null;
    }

    /** The state of a frame taken now: nothing is found unless the camera runs. */
    static State capture() {
        List<TrackableResult> results = new ArrayList<TrackableResult>();
        if (CameraDevice.getInstance().isStarted()) {
            Tracker tracker = TrackerManager.getInstance().getTracker(ImageTracker.getClassType());
            if (tracker instanceof ImageTracker) {
                for (Trackable trackable : ((ImageTracker) tracker).findTrackables()) {
                    results.add(new TrackableResult(trackable));
                }
            }
        }
        return new State(results);
    }
}

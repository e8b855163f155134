// Stands in for the Vuforia SDK (a device: camera and tracker). Plain replacement, only the members
// the app calls.
package com.qualcomm.vuforia;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the image targets of its active data set. In a frame it finds those of them that stand in
 * front of the camera (CameraDevice.showTarget), at most as many as the
 * HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS hint allows, in data set order.
 */
public final class ImageTracker extends Tracker {
    private static final int CLASS_TYPE = 1;

    private final List<DataSet> _dataSets = new ArrayList<DataSet>();
    private volatile DataSet _activeDataSet;

    ImageTracker() {
    }

    public static int getClassType() {
        return CLASS_TYPE;
    }

    public synchronized DataSet createDataSet() {
        DataSet dataSet = new DataSet();
        _dataSets.add(dataSet);
        return dataSet;
    }

    /** An active data set can't be destroyed. */
    public synchronized boolean destroyDataSet(DataSet dataSet) {
        if (dataSet == null || dataSet == _activeDataSet || !_dataSets.contains(dataSet)) {
            return false;
        }
        _dataSets.remove(dataSet);
        return true;
    }

    /** One data set is active at a time, and only a loaded one can be. */
    public synchronized boolean activateDataSet(DataSet dataSet) {
        if (dataSet == null || _activeDataSet != null || !_dataSets.contains(dataSet) || !dataSet.isLoaded()) {
            return false;
        }
        dataSet.setActive(true);
        _activeDataSet = dataSet;
        return true;
    }

    public synchronized boolean deactivateDataSet(DataSet dataSet) {
        if (dataSet == null || dataSet != _activeDataSet) {
            return false;
        }
        dataSet.setActive(false);
        _activeDataSet = null;
        return true;
    }

    public DataSet getActiveDataSet() {
        return _activeDataSet;
    }

    /** The trackables found in a frame of the camera. */
    List<Trackable> findTrackables() {
        List<Trackable> found = new ArrayList<Trackable>();
        DataSet dataSet = _activeDataSet;
        if (!isStarted() || dataSet == null) {
            return found;
        }
        int max = Vuforia.getMaxSimultaneousImageTargets();
        for (Trackable trackable : dataSet.getTrackables()) {
            if (found.size() >= max) {
                break;
            }
            if (CameraDevice.isInView(trackable.getName())) {
                found.add(trackable);
            }
        }
        return found;
    }
}

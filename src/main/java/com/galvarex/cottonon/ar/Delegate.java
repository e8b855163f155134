package com.galvarex.cottonon.ar;

import com.qualcomm.vuforia.State;

/**
 * What a Session asks of its owner: the trackers and their data, and the results of the session.
 * Each do... method returns whether it succeeded.
 */
public interface Delegate {
    /** Called on Session's init thread, after Vuforia is initialised. */
    boolean doInitTrackers();

    /** Called on Session's init thread, after doInitTrackers. */
    boolean doLoadTrackersData();

    /** Called on the main thread, once the camera has started (startAR, resumeAR). */
    boolean doStartTrackers();

    /** Called on the main thread, before the camera stops (stopCamera, pauseAR, stopAR). */
    boolean doStopTrackers();

    /** Called on the main thread by stopAR, after doStopTrackers. */
    boolean doUnloadTrackersData();

    /** Called on the main thread by stopAR, after doUnloadTrackersData. */
    boolean doDeinitTrackers();

    /** Called on the main thread when initAR has finished: null when it succeeded. */
    void onInitARDone(Error error);

    /** Called with the State of each camera frame while the camera runs. */
    void onQCARUpdate(State state);
}

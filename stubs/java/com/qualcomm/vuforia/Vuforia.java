// Stands in for the Vuforia SDK (a device: camera and tracker). Not the SDK: a plain replacement
// with only the members the app's AR session and view call, plus what a run or a test needs to put
// targets in front of the stand-in camera (see CameraDevice.showTarget).
package com.qualcomm.vuforia;

import android.app.Activity;
import android.content.Context;

/**
 * The SDK's global state: initialisation, hints, and the callback that receives the State of each
 * camera frame.
 */
public final class Vuforia {

    /** Hints that tune the tracker. */
    public static final class HINT {
        /** How many image targets the tracker reports at the same time. */
        public static final int HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS = 0;

        private HINT() {
        }
    }

    /** Receives the State of every camera frame, on the main thread, while the camera runs. */
    public interface UpdateCallback {
        void onUpdate(State state);
    }

    private static Context _context;
    private static boolean _initialized;
    private static int _maxSimultaneousImageTargets = 1;
    private static UpdateCallback _callback;
    private static int _surfaceWidth, _surfaceHeight;

    private Vuforia() {
    }

    /**
     * Initialises the SDK for the activity. A new initialisation starts from a fresh device: the
     * camera is stopped, the trackers are deinitialised and the hints are reset. The targets put in
     * front of the camera stay where they are.
     */
    public static boolean init(Activity activity) {
        if (activity == null) {
            return false;
        }
        CameraDevice.getInstance().reset();
        TrackerManager.getInstance().reset();
        synchronized (Vuforia.class) {
            _context = activity.getApplicationContext();
            _maxSimultaneousImageTargets = 1;
            _callback = null;
            _initialized = true;
        }
        return true;
    }

    public static void deinit() {
        CameraDevice.getInstance().reset();
        TrackerManager.getInstance().reset();
        synchronized (Vuforia.class) {
            _callback = null;
            _context = null;
            _initialized = false;
        }
    }

    public static synchronized boolean isInitialized() {
        return _initialized;
    }

    public static synchronized boolean setHint(int hint, int value) {
        if (!_initialized || hint != HINT.HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS || value < 0) {
            return false;
        }
        _maxSimultaneousImageTargets = value;
        return true;
    }

    public static synchronized void registerCallback(UpdateCallback callback) {
        _callback = callback;
    }

    /**
     * The size of the surface the camera image is shown on. The stand-in's camera image is a plain
     * fill, so the size is only recorded.
     */
    public static synchronized void onSurfaceChanged(int width, int height) {
        _surfaceWidth = width;
        _surfaceHeight = height;
    }

    static synchronized Context getContext() {
        return _context;
    }

    static synchronized int getMaxSimultaneousImageTargets() {
        return _maxSimultaneousImageTargets;
    }

    /** Called by the camera for each frame. */
    static void deliverUpdate(State state) {
        UpdateCallback callback;
        synchronized (Vuforia.class) {
            callback = _callback;
        }
        if (callback != null) {
            callback.onUpdate(state);
        }
    }
}

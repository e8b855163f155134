package com.galvarex.cottonon.ar;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Vuforia;

/**
 * An AR session over Vuforia: initialises it and, through the delegate, the trackers and their
 * data; runs the camera and the trackers; and hands the State of each camera frame to the delegate.
 *
 * The camera delivers a frame's State on the main thread every CameraDevice.FRAME_INTERVAL_MS while
 * it runs (the stand-in's timer, not GL frames), so updates reach delegate.onQCARUpdate whether or
 * not ARView draws. All methods are called on the main thread.
 */
public class Session implements Vuforia.UpdateCallback {
    private static final String TAG = "ARSession";

    private final Delegate _delegate;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    private Activity _activity;
    /** initAR's thread is at work. */
    private boolean _initializing;
    /** stopAR came while initialising: the init thread's result is torn down, not reported. */
    private boolean _stopRequested;
    /** Vuforia is initialised (so stopAR has to deinitialise it). */
    private boolean _vuforiaInitialized;
    /** Vuforia, the trackers and their data are ready. */
    private boolean _initialized;
    /** startAR asked for the camera, and no stopCamera or stopAR came since. */
    private boolean _started;
    private boolean _cameraRunning;
    private boolean _paused;
    private int _camera = CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_BACK;
    /** The latest frame's State, null while the camera doesn't run. */
    private volatile State _state;

    public Session(Delegate delegate) {
        _delegate = delegate;
    }

    /**
     * Initialises Vuforia, then the trackers and their data through the delegate, off the main
     * thread; then reports delegate.onInitARDone (null, or the Error) on the main thread. The
     * activity is held in screenOrientation, the orientation the camera image is shown in.
     */
    public void initAR(final Activity activity, int screenOrientation) {
        // A repeated initAR is answered through onInitARDone like any other outcome, and the
        // running session is left as it is.
        if (_initializing || _initialized) {
            reportInitDone(new Error("AR is already initialised."));
            return;
        }
        _activity = activity;
        _initializing = true;
        // Clears a stop request left over from an earlier initAR, so it can't tear down this one.
        _stopRequested = false;
        activity.setRequestedOrientation(screenOrientation);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Kept apart from error: if a later step fails, Vuforia is still up and stopAR has
                // to deinitialise it.
                boolean vuforiaInitialized = false;
                Error error = null;
                try {
                    vuforiaInitialized = Vuforia.init(activity);
                    if (!vuforiaInitialized) {
                        error = new Error("Failed to initialise Vuforia.");
                    } else if (!_delegate.doInitTrackers()) {
                        error = new Error("Failed to initialise the trackers.");
                    } else if (!_delegate.doLoadTrackersData()) {
                        error = new Error("Failed to load the tracker data.");
                    }
                } catch (RuntimeException ex) {
                    // Reported like any failure, so the delegate still hears the end of initAR.
                    Log.e(TAG, "AR initialisation failed", ex);
                    error = new Error("AR initialisation failed: " + ex);
                }
                final boolean vuforiaReady = vuforiaInitialized;
                final Error result = error;
                // The result goes back to the main thread because the session's fields are only
                // touched there, without a lock.
                _mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        initFinished(vuforiaReady, result);
                    }
                });
            }
        }, "AR init");
        thread.start();
    }

    /**
     * Starts the camera in this direction (CameraDevice.CAMERA_DIRECTION), then the trackers. A
     * running camera is stopped first. While the session is paused, the camera starts on resumeAR.
     */
    public void startAR(int camera) throws Error {
        if (!_initialized) {
            throw new Error("AR is not initialised.");
        }
        // This also clears _started, so it is set again below; the old camera is closed before
        // _camera changes.
        stopCamera();
        _camera = camera;
        _started = true;
        // While paused, only the request is recorded, and resumeAR opens the camera.
        if (!_paused) {
            try {
                startCamera();
            } catch (Error error) {
                // A failed start isn't retried by resumeAR.
                _started = false;
                throw error;
            }
        }
    }

    /** Stops the trackers and the camera. */
    public void stopCamera() {
        _started = false;
        stopCameraAndTrackers();
    }

    /** Stops the camera until resumeAR. */
    public void pauseAR() throws Error {
        // _started is kept, so resumeAR knows the camera has to be started again.
        _paused = true;
        stopCameraAndTrackers();
    }

    /** Starts the camera again if startAR had started it before pauseAR. */
    public void resumeAR() throws Error {
        if (!_paused) {
            return;
        }
        _paused = false;
        if (_initialized && _started && !_cameraRunning) {
            startCamera();
        }
    }

    /**
     * Ends the session: stops the trackers and the camera, unloads the tracker data, deinitialises
     * the trackers, then Vuforia. Every step is taken; the first failure is thrown at the end.
     */
    public void stopAR() throws Error {
        if (_initializing) {
            // The init thread is still at work with the delegate: the teardown waits for it.
            _stopRequested = true;
            // initFinished runs the teardown once the init thread reports back, and onInitARDone
            // is then not called.
            return;
        }
        tearDown();
    }

    /** The screen has changed size or orientation: Vuforia is told the new size. */
    public void onConfigurationChanged() {
        if (_vuforiaInitialized && _activity != null) {
            DisplayMetrics metrics = _activity.getResources().getDisplayMetrics();
            Vuforia.onSurfaceChanged(metrics.widthPixels, metrics.heightPixels);
        }
    }

    /** The latest camera frame's State, or null while the camera doesn't run. */
    public State getState() {
        return _state;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Vuforia.UpdateCallback
    @Override
    public void onUpdate(State state) {
        // Frames that arrive after the camera stops are dropped, so _state stays null.
        if (!_cameraRunning) {
            return;
        }
        _state = state;
        _delegate.onQCARUpdate(state);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Private
    private void initFinished(boolean vuforiaInitialized, Error error) {
        _initializing = false;
        // Recorded before the stop check, so tearDown deinitialises Vuforia even when a tracker
        // step failed.
        _vuforiaInitialized = vuforiaInitialized;
        if (_stopRequested) {
            _stopRequested = false;
            try {
                tearDown();
            } catch (Error ex) {
                Log.w(TAG, ex.getString());
            }
            return;
        }
        // A failed init can leave _vuforiaInitialized true: stopAR is still needed to deinitialise
        // Vuforia.
        _initialized = error == null;
        if (_initialized) {
            // Frames are only delivered once init has fully succeeded.
            Vuforia.registerCallback(this);
            onConfigurationChanged();
        }
        _delegate.onInitARDone(error);
    }

    /**
     * Always posted, so the delegate hears the result after initAR returns and never inside it.
     */
    private void reportInitDone(final Error error) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _delegate.onInitARDone(error);
            }
        });
    }

    private void startCamera() throws Error {
        CameraDevice cameraDevice = CameraDevice.getInstance();
        if (!cameraDevice.init(_camera)) {
            throw new Error("Unable to open the camera.");
        }
        if (!cameraDevice.start()) {
            // The device is closed again, so a failed start leaves no camera open.
            cameraDevice.deinit();
            throw new Error("Unable to start the camera.");
        }
        // Set before doStartTrackers, so that on a tracker failure stopCameraAndTrackers sees a
        // running camera and closes it.
        _cameraRunning = true;
        if (!_delegate.doStartTrackers()) {
            stopCameraAndTrackers();
            throw new Error("Unable to start the trackers.");
        }
    }

    private void stopCameraAndTrackers() {
        // Safe to call repeatedly: it does nothing once the camera is stopped.
        if (!_cameraRunning) {
            return;
        }
        // Cleared first, so onUpdate drops any frame that arrives during the stop.
        _cameraRunning = false;
        _state = null;
        // A tracker failure is only logged here; the camera is stopped whatever happens.
        if (!_delegate.doStopTrackers()) {
            Log.w(TAG, "Failed to stop the trackers.");
        }
        CameraDevice cameraDevice = CameraDevice.getInstance();
        cameraDevice.stop();
        cameraDevice.deinit();
    }

    private void tearDown() throws Error {
        // Nothing was initialised yet, and a second stopAR ends here too.
        if (!_vuforiaInitialized) {
            return;
        }
        Error error = null;
        // The trackers only have to be stopped while the camera runs, as in stopCameraAndTrackers.
        boolean trackersStopped = !_cameraRunning || _delegate.doStopTrackers();
        if (_cameraRunning) {
            _cameraRunning = false;
            _state = null;
            CameraDevice.getInstance().stop();
            CameraDevice.getInstance().deinit();
        }
        if (!trackersStopped) {
            error = new Error("Failed to stop the trackers.");
        }
        if (!_delegate.doUnloadTrackersData() && error == null) {
            error = new Error("Failed to unload the tracker data.");
        }
        if (!_delegate.doDeinitTrackers() && error == null) {
            error = new Error("Failed to deinitialise the trackers.");
        }
        // Vuforia goes last, after the delegate has released its trackers and data.
        Vuforia.deinit();
        // The flags are cleared even when a step failed, so initAR can be called again.
        _vuforiaInitialized = false;
        _initialized = false;
        _started = false;
        if (error != null) {
            throw error;
        }
    }
}

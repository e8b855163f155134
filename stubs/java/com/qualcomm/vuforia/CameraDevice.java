// Stands in for the Vuforia SDK (a device: camera and tracker). The stand-in camera sees a plain
// scene and nothing in it but the targets a run or a test puts in front of it with showTarget.
package com.qualcomm.vuforia;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The camera. While started it takes a frame every FRAME_INTERVAL_MS on the main thread and hands
 * the State of that frame (the targets the image tracker finds in it) to Vuforia's update callback.
 */
public final class CameraDevice {

    public static final class CAMERA_DIRECTION {
        public static final int CAMERA_DIRECTION_BACK = 1;
        public static final int CAMERA_DIRECTION_FRONT = 2;

        private CAMERA_DIRECTION() {
        }
    }

    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;

        private FOCUS_MODE() {
        }
    }

    /** About 30 frames a second. */
    public static final long FRAME_INTERVAL_MS = 33;

    private static final CameraDevice INSTANCE = new CameraDevice();

    /** Names of the targets in front of the camera, in the order they were put there. */
    private static final Set<String> _targetsInView = Collections.synchronizedSet(new LinkedHashSet<String>());

    private int _direction;
    private boolean _initialized;
    private volatile boolean _started;
    private boolean _flashTorchOn;
    private Handler _frameHandler;

    private final Runnable _frameTask = new Runnable() {
        @Override
        public void run() {
            if (!_started) {
                return;
            }
            Vuforia.deliverUpdate(State.capture());
            synchronized (CameraDevice.this) {
                if (_started && _frameHandler != null) {
                    _frameHandler.postDelayed(this, FRAME_INTERVAL_MS);
                }
            }
        }
    };

    private CameraDevice() {
    }

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // For runs and tests: what stands in front of the camera

    /** Puts the target of this name (as in the data set XML) in front of the camera. */
    public static void showTarget(String name) {
        if (name != null) {
            _targetsInView.add(name);
        }
    }

    /** Takes every target away from the camera. */
    public static void clearTargets() {
        _targetsInView.clear();
    }

    static boolean isInView(String name) {
        return _targetsInView.contains(name);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Camera

    public synchronized boolean init(int direction) {
        if (!Vuforia.isInitialized() || _initialized) {
            return false;
        }
        // Vuforia's CAMERA_DIRECTION_DEFAULT (0) is refused here; the SDK accepts it and opens its
        // default camera.
        if (direction != CAMERA_DIRECTION.CAMERA_DIRECTION_BACK && direction != CAMERA_DIRECTION.CAMERA_DIRECTION_FRONT) {
            return false;
        }
        _direction = direction;
        _flashTorchOn = false;
        _initialized = true;
        return true;
    }

    public synchronized boolean deinit() {
        if (!_initialized) {
            return false;
        }
        stop();
        _initialized = false;
        _flashTorchOn = false;
        return true;
    }

    public synchronized boolean start() {
        if (!_initialized) {
            return false;
        }
        if (!_started) {
            _started = true;
            _frameHandler = new Handler(Looper.getMainLooper());
            _frameHandler.postDelayed(_frameTask, FRAME_INTERVAL_MS);
        }
        return true;
    }

    public synchronized boolean stop() {
        if (!_started) {
            return false;
        }
        _started = false;
        _flashTorchOn = false;
        if (_frameHandler != null) {
            _frameHandler.removeCallbacks(_frameTask);
            _frameHandler = null;
        }
        return true;
    }

    /** The stand-in camera sees a plain scene, so the focus mode is taken and not kept. */
    public synchronized boolean setFocusMode(int focusMode) {
        if (!_initialized) {
            return false;
        }
        return true;
    }

    /** The torch lights only while the camera runs. */
    public synchronized boolean setFlashTorchMode(boolean on) {
        if (!_started) {
            return false;
        }
        _flashTorchOn = on;
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // For runs and tests: the camera's state

    public boolean isStarted() {
        return _started;
    }

    public synchronized int getCameraDirection() {
        return _initialized ? _direction : 0;
    }

    public synchronized boolean isFlashTorchOn() {
        return _flashTorchOn;
    }

    /** Back to a closed camera (Vuforia init and deinit). */
    synchronized void reset() {
        deinit();
    }
}

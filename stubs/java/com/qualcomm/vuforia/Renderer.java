// Stands in for the Vuforia SDK (a device: camera and tracker). Plain replacement, only the members
// the app's AR view calls. The stand-in camera sees a plain scene, so its camera image is a plain
// fill of VIDEO_BACKGROUND_COLOR.
package com.qualcomm.vuforia;

import android.graphics.Color;
import android.opengl.GLES20;

/** Draws the camera image (the video background) into the current GL surface. */
public final class Renderer {
    /** The colour of the stand-in camera's image. */
    public static final int VIDEO_BACKGROUND_COLOR = 0xFF3C3C3C;

    private static final Renderer INSTANCE = new Renderer();

    private Renderer() {
    }

    public static Renderer getInstance() {
        return INSTANCE;
    }

    /** Call on the GL thread, first thing in a frame. */
    public void drawVideoBackground() {
        GLES20.glClearColor(Color.red(VIDEO_BACKGROUND_COLOR) / 255f, Color.green(VIDEO_BACKGROUND_COLOR) / 255f,
                Color.blue(VIDEO_BACKGROUND_COLOR) / 255f, 1f);
        // The SDK clears nothing here; this stub clears colour and depth.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }
}

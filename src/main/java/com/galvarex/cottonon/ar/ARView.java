package com.galvarex.cottonon.ar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.TrackableResult;
import com.qualcomm.vuforia.Vuforia;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.IdentityHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The AR view: a GLSurfaceView whose renderer draws the camera image and, on each target the
 * session's latest frame has found, the target's video frame or else its poster, from the data
 * source.
 *
 * Where a target is: Vuforia's stand-in tracks no poses, so each found target is taken to cover the
 * centre square of the view (TARGET_SIZE of its shorter side); when several are found they share
 * that square as equal vertical strips, in the order of the frame's results. Drawing, tapping and
 * the software capture all use this region (targetRect).
 */
public class ARView extends GLSurfaceView {
    private static final String TAG = "ARView";

    /** The side of the square found targets cover, as a share of the view's shorter side. */
    private static final float TARGET_SIZE = 0.6f;
    /** The colour of the camera image in a software capture. */
    private static final int VIDEO_BACKGROUND_COLOR = 0xFF3C3C3C;

    /** Receives a captured image, on the main thread. */
    public interface ImageCaptureHandler {
        void onCapture(Bitmap image);
    }

    private final TargetDataSource _dataSource;
    private final Session _session;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written on the main thread and read on the GL thread every frame, hence volatile.
     */
    private volatile boolean _active;
    /** The renderer has a GL surface (set on the GL thread when made or changed, cleared by onPause). */
    private volatile boolean _surfaceReady;
    /** One GL video texture per target index, made in the current GL context; null until then. */
    private volatile int[] _videoTextureIDs;
    /** The video textures were made anew: every player goes onto its new texture. */
    private final AtomicBoolean _rebindPending = new AtomicBoolean();
    /**
     * Set while a video pass is queued but not yet started, so at most one waits on the main
     * thread.
     */
    private final AtomicBoolean _videoPassPosted = new AtomicBoolean();

    /**
     * Guards _captureRect and _captureHandler: set by the caller's thread, taken by the GL thread.
     */
    private final Object _captureLock = new Object();
    private Rect _captureRect;
    private ImageCaptureHandler _captureHandler;

    public ARView(Activity activity, TargetDataSource dataSource, Session session) {
        super(activity);
        _dataSource = dataSource;
        _session = session;
        // The shaders below need an OpenGL ES 2 context.
        setEGLContextClientVersion(2);
        // Textures survive a pause when the context is kept. A resume then calls only
        // onSurfaceChanged.
        setPreserveEGLContextOnPause(true);
        setRenderer(new ARRenderer());
    }

    /** An inactive view draws only the camera image, and ignores taps. */
    public void setActive(boolean active) {
        _active = active;
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until the surface is back, captureImage composes in software.
        _surfaceReady = false;
    }

    /**
     * Puts each target's video texture in its render state's videoPlaybackTextureID, or -1 while
     * the renderer hasn't made the textures yet (they are made once the camera runs; the players
     * are then set up on them by the load pass that follows).
     */
    public void bindVideoPlaybackTextures() {
        // Read once so the whole loop uses one array, even if the GL thread replaces it meanwhile.
        int[] ids = _videoTextureIDs;
        for (int i = 0; i < _dataSource.targetCount(); i++) {
            RenderState renderState = _dataSource.getRenderState(i);
            if (renderState != null && renderState.videoPlayer != null) {
                // -1 for an index without a texture; drawVideo treats any id below 1 as none.
                renderState.videoPlaybackTextureID = (ids != null && i < ids.length) ? ids[i] : -1;
            }
        }
    }

    /** Pauses every playing video but the one of the target at exceptIndex (-1: every one). */
    public void pauseAllPlayers(int exceptIndex) {
        for (int i = 0; i < _dataSource.targetCount(); i++) {
            if (i == exceptIndex) {
                continue;
            }
            VideoPlayer player = _dataSource.getVideoPlayer(i);
            if (player != null && player.getStatus() == VideoPlayer.MEDIA_STATE.PLAYING) {
                player.pause();
            }
        }
    }

    /**
     * A touch on the view: on a found target, the data source handles the tap (its link); if it
     * doesn't, the target's video plays or pauses. Returns whether the touch did either.
     */
    public boolean handleTouchPoint(MotionEvent event) {
        if (!_active) {
            return false;
        }
        State state = _session.getState();
        if (state == null) {
            return false;
        }
        int count = state.getNumTrackableResults();
        for (int r = 0; r < count; r++) {
            // Same strips and count as the renderer, so a tap hits the target drawn under it.
            RectF rect = targetRect(r, count, getWidth(), getHeight());
            if (!rect.contains(event.getX(), event.getY())) {
                continue;
            }
            int index = _dataSource.getTargetIndex(state.getTrackableResult(r).getTrackable().getName());
            // Strips don't overlap, so an unknown target under the point ends the search.
            if (index < 0) {
                return false;
            }
            if (_dataSource.handleTapOnTarget(index)) {
                return true;
            }
            VideoPlayer player = _dataSource.getVideoPlayer(index);
            // A player that can't play on a texture leaves the touch unhandled.
            if (player != null && player.isPlayableOnTexture()) {
                if (player.getStatus() == VideoPlayer.MEDIA_STATE.PLAYING) {
                    player.pause();
                } else {
                    // Starting one video pauses the others, so at most one plays.
                    pauseAllPlayers(index);
                    player.play();
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Captures the rendered rect (in view coordinates) and hands it to handler.onCapture on the
     * main thread. With a GL surface the next frame is read back; without one (the renderer isn't
     * running, as under a test host) the same scene is composed in software: the stand-in camera's
     * plain image and the posters of the found targets (no video frames).
     */
    public void captureImage(Rect rect, ImageCaptureHandler handler) {
        if (rect == null || handler == null) {
            return;
        }
        // A request not yet served is replaced; its handler is never called.
        if (_surfaceReady) {
            synchronized (_captureLock) {
                // Copied because captureIfRequested clips the rect in place; the caller's Rect is
                // left as is.
                _captureRect = new Rect(rect);
                _captureHandler = handler;
            }
            requestRender();
        } else {
            Rect clipped = new Rect(rect);
            if (!clipped.intersect(0, 0, getWidth(), getHeight())) {
                Log.w(TAG, "Nothing to capture in " + rect);
                return;
            }
            // Posted even on the main thread, so the handler never runs inside captureImage.
            deliverCapture(handler, composeImage(clipped));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Private, main thread

    /**
     * The region a found target covers: the i-th of count strips of the centre square of a view
     * of this size.
     */
    private static RectF targetRect(int i, int count, int width, int height) {
        // Example: 1000 x 600 view gives side 360, left 320, top 120. With 3 results each strip is
        // 120 wide, so strip 1 covers x 440 to 560 and y 120 to 480.
        float side = Math.min(width, height) * TARGET_SIZE;
        float left = (width - side) / 2f;
        float top = (height - side) / 2f;
        // max keeps a count of 0 from dividing by zero.
        float strip = side / Math.max(count, 1);
        return new RectF(left + i * strip, top, left + (i + 1) * strip, top + side);
    }

    private Bitmap composeImage(Rect rect) {
        Bitmap image = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        // Fills the whole bitmap before the translate moves the origin.
        canvas.drawColor(VIDEO_BACKGROUND_COLOR);
        // The rect's top left lands on the bitmap's 0,0, so targetRect's view coordinates draw in
        // place.
        canvas.translate(-rect.left, -rect.top);
        State state = _session.getState();
        // Like the renderer: an inactive view shows only the camera colour.
        if (_active && state != null) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            int count = state.getNumTrackableResults();
            for (int r = 0; r < count; r++) {
                int index = _dataSource.getTargetIndex(state.getTrackableResult(r).getTrackable().getName());
                Texture poster = index < 0 ? null : _dataSource.getPosterTexture(index);
                if (poster != null) {
                    canvas.drawBitmap(poster.getBitmap(), null, targetRect(r, count, getWidth(), getHeight()), paint);
                }
            }
        }
        return image;
    }

    private void deliverCapture(final ImageCaptureHandler handler, final Bitmap image) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onCapture(image);
            }
        });
    }

    /** Asks for a video pass on the main thread, once at a time. */
    private void postVideoPass() {
        // The GL thread calls this every frame while work is pending; only the first call posts.
        if (_videoPassPosted.compareAndSet(false, true)) {
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the pass runs, so a request made during it posts another
                    // pass.
                    _videoPassPosted.set(false);
                    videoPass();
                }
            });
        }
    }

    /**
     * Sets the players up on the current video textures: all of them after the textures were made
     * anew, else those whose render state requests a load; and loads the requested ones (an
     * unloaded player only), playing if videoWasPlaying, from videoSeekPosition.
     */
    private void videoPass() {
        int[] ids = _videoTextureIDs;
        if (ids == null) {
            return;
        }
        // A player whose content is withheld (environment inactive) can't be reached now: the
        // rebind waits for the environment to be active again.
        boolean rebind = _dataSource.environmentIsActive() && _rebindPending.getAndSet(false);
        for (int i = 0; i < _dataSource.targetCount() && i < ids.length; i++) {
            RenderState renderState = _dataSource.getRenderState(i);
            if (renderState == null || renderState.videoPlayer == null) {
                continue;
            }
            VideoPlayer player = renderState.videoPlayer;
            boolean load = renderState.videoLoadRequested;
            if (rebind || load) {
                renderState.videoPlaybackTextureID = ids[i];
                if (!player.setupSurfaceTexture(ids[i])) {
                    // videoLoadRequested stays set, so the next drawn frame asks for another pass
                    // and the load is retried.
                    continue;
                }
            }
            if (load) {
                // Cleared even when the player is loaded already; such a request is dropped.
                renderState.videoLoadRequested = false;
                if (player.getStatus() == VideoPlayer.MEDIA_STATE.NOT_READY) {
                    player.loadMedia(_dataSource.getMediaURL(i), renderState.videoCanRequestType,
                            renderState.videoWasPlaying, renderState.videoSeekPosition);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Renderer, GL thread
    private class ARRenderer implements GLSurfaceView.Renderer {
        private static final String VERTEX_SHADER =
                "attribute vec2 aPosition;\n"
                + "attribute vec2 aTexCoord;\n"
                + "uniform mat4 uTexMatrix;\n"
                + "varying vec2 vTexCoord;\n"
                + "void main() {\n"
                + "    gl_Position = vec4(aPosition, 0.0, 1.0);\n"
                + "    vTexCoord = (uTexMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;\n"
                + "}\n";
        private static final String FRAGMENT_SHADER_2D =
                "precision mediump float;\n"
                + "varying vec2 vTexCoord;\n"
                + "uniform sampler2D uTexture;\n"
                + "void main() {\n"
                + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
                + "}\n";
        private static final String FRAGMENT_SHADER_VIDEO =
                "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float;\n"
                + "varying vec2 vTexCoord;\n"
                + "uniform samplerExternalOES uTexture;\n"
                + "void main() {\n"
                + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
                + "}\n";

        /** Bitmaps have their first row at t = 0: their texture coordinates are flipped. */
        private final float[] _bitmapTransform = {
                1, 0, 0, 0,
                0, -1, 0, 0,
                0, 0, 1, 0,
                0, 1, 0, 1 };
        /**
         * Filled by updateVideoData with the frame's texture transform before each video quad.
         */
        private final float[] _videoTransform = new float[16];

        /**
         * Rewritten for every quad. Direct buffers in native order, as glVertexAttribPointer reads
         * client memory.
         */
        private final FloatBuffer _positions = floatBuffer(8);
        private final FloatBuffer _texCoords = floatBuffer(8);
        /** The GL textures of the posters, in the current GL context. */
        private final IdentityHashMap<Texture, Integer> _posterTextures = new IdentityHashMap<Texture, Integer>();

        private int _program2D, _programVideo;
        private int _width, _height;

        ARRenderer() {
            // Triangle strip: bottom left, bottom right, top left, top right.
            _texCoords.put(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 }).position(0);
        }

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // A new GL context: everything made in the old one is gone.
            _posterTextures.clear();
            // null makes drawTargets make the video textures again in this context.
            _videoTextureIDs = null;
            _program2D = buildProgram(FRAGMENT_SHADER_2D);
            _programVideo = buildProgram(FRAGMENT_SHADER_VIDEO);
            // Quads are drawn in order over the camera image: posters and videos sit on top.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_BLEND);
            // Bitmaps upload premultiplied.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            _surfaceReady = true;
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            _width = width;
            _height = height;
            GLES20.glViewport(0, 0, width, height);
            Vuforia.onSurfaceChanged(width, height);
            // A resume keeps the EGL context and calls only this.
            _surfaceReady = true;
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            // The camera image (GLSurfaceView.Renderer shadows the name of Vuforia's).
            com.qualcomm.vuforia.Renderer.getInstance().drawVideoBackground();
            State state = _session.getState();
            if (_active && state != null) {
                drawTargets(state);
            }
            // Reads back after the camera and targets are drawn, before the buffer is swapped.
            captureIfRequested();
        }

        private void drawTargets(State state) {
            // Made lazily on the first active frame, once the camera runs.
            if (_videoTextureIDs == null) {
                // The camera runs, so the data set is loaded: one video texture per target.
                _videoTextureIDs = createVideoTextures(_dataSource.targetCount());
                // Set before posting so the pass rebinds every player onto the new textures.
                _rebindPending.set(true);
                postVideoPass();
            }
            int count = state.getNumTrackableResults();
            for (int r = 0; r < count; r++) {
                TrackableResult result = state.getTrackableResult(r);
                int index = _dataSource.getTargetIndex(result.getTrackable().getName());
                RenderState renderState = index < 0 ? null : _dataSource.getRenderState(index);
                if (renderState == null) {
                    continue;
                }
                // Asked for on each frame while work waits; postVideoPass keeps one queued.
                if (renderState.videoLoadRequested || _rebindPending.get()) {
                    postVideoPass();
                }
                RectF rect = targetRect(r, count, _width, _height);
                // The poster stands in for a video without a frame.
                if (!drawVideo(_dataSource.getVideoPlayer(index), renderState.videoPlaybackTextureID, rect)) {
                    Texture poster = _dataSource.getPosterTexture(index);
                    if (poster != null) {
                        drawQuad(_program2D, GLES20.GL_TEXTURE_2D, posterTexture(poster), _bitmapTransform, rect);
                    }
                }
            }
        }

        /** Draws the player's latest frame, if it plays or is paused on one. */
        private boolean drawVideo(VideoPlayer player, int textureID, RectF rect) {
            // glGenTextures never returns 0, so an id below 1 means no texture yet.
            if (player == null || textureID < 1 || !player.isPlayableOnTexture()) {
                return false;
            }
            boolean hasFrame = player.updateVideoData(_videoTransform);
            VideoPlayer.MEDIA_STATE status = player.getStatus();
            if (!hasFrame || (status != VideoPlayer.MEDIA_STATE.PLAYING && status != VideoPlayer.MEDIA_STATE.PAUSED)) {
                return false;
            }
            drawQuad(_programVideo, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureID, _videoTransform, rect);
            return true;
        }

        private void drawQuad(int program, int target, int textureID, float[] texTransform, RectF rect) {
            // GL's y axis points up. With a 1000 x 600 view, left 320 gives -0.36 and top 120
            // gives 0.6.
            float left = rect.left / _width * 2f - 1f;
            float right = rect.right / _width * 2f - 1f;
            float top = 1f - rect.top / _height * 2f;
            float bottom = 1f - rect.bottom / _height * 2f;
            // Same corner order as _texCoords, so texture and quad line up.
            _positions.put(new float[] { left, bottom, right, bottom, left, top, right, top }).position(0);

            GLES20.glUseProgram(program);
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, _positions);
            GLES20.glEnableVertexAttribArray(position);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, _texCoords);
            GLES20.glEnableVertexAttribArray(texCoord);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texTransform, 0);
            // Texture unit 0, matched by setting uTexture to 0 below.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(target, textureID);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(texCoord);
        }

        private int posterTexture(Texture texture) {
            // Keyed by the Texture object itself, not equals. GL textures stay until the next
            // onSurfaceCreated clears the map.
            Integer id = _posterTextures.get(texture);
            if (id == null) {
                int[] ids = new int[1];
                GLES20.glGenTextures(1, ids, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
                setTextureParameters(GLES20.GL_TEXTURE_2D);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture.getBitmap(), 0);
                id = ids[0];
                _posterTextures.put(texture, id);
            }
            return id;
        }

        private int[] createVideoTextures(int count) {
            int[] ids = new int[count];
            // An empty array still counts as made; no retry until a new context.
            if (count > 0) {
                GLES20.glGenTextures(count, ids, 0);
                for (int id : ids) {
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id);
                    setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
                }
            }
            return ids;
        }

        private void setTextureParameters(int target) {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // External textures allow only CLAMP_TO_EDGE; it also lets GLES 2 sample
            // non-power-of-two bitmaps.
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        /** Reads the requested rect back from the frame just drawn. */
        private void captureIfRequested() {
            Rect rect;
            ImageCaptureHandler handler;
            synchronized (_captureLock) {
                rect = _captureRect;
                handler = _captureHandler;
                _captureRect = null;
                _captureHandler = null;
            }
            if (handler == null) {
                return;
            }
            // rect is never null here, as it is set with the handler. intersect clips it in place
            // to the surface.
            if (!rect.intersect(0, 0, _width, _height)) {
                Log.w(TAG, "Nothing to capture in " + rect);
                return;
            }
            int width = rect.width();
            int height = rect.height();
            // 4 bytes per RGBA pixel: a 200 x 100 rect takes 80000 bytes.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            // GL rows run bottom up.
            GLES20.glReadPixels(rect.left, _height - rect.bottom, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            Bitmap upsideDown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The RGBA bytes match ARGB_8888's layout in memory, so no conversion is needed.
            upsideDown.copyPixelsFromBuffer(pixels);
            Matrix flip = new Matrix();
            flip.preScale(1f, -1f);
            Bitmap image = Bitmap.createBitmap(upsideDown, 0, 0, width, height, flip, false);
            // createBitmap can return its source; only a separate copy lets the source be
            // recycled.
            if (image != upsideDown) {
                upsideDown.recycle();
            }
            deliverCapture(handler, image);
        }

        private int buildProgram(String fragmentShader) {
            int program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
            GLES20.glLinkProgram(program);
            int[] linked = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
            if (linked[0] == 0) {
                Log.e(TAG, "Program link failed: " + GLES20.glGetProgramInfoLog(program));
            }
            return program;
        }

        private int compileShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e(TAG, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            }
            return shader;
        }
    }

    private static FloatBuffer floatBuffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}

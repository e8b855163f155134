package com.galvarex.cottonon.ar;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

/**
 * A target's video: a MediaPlayer that decodes onto a SurfaceTexture made on one of ARView's GL
 * textures, from where ARView draws the frames on the target.
 *
 * The player is driven from the main thread; ARView's GL thread only calls updateVideoData. The
 * MediaPlayer's callbacks arrive on the main thread.
 */
public class VideoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "VideoPlayer";

    public enum MEDIA_STATE {
        /** Nothing loaded, or still preparing. */
        NOT_READY,
        /** Loaded, not started yet. */
        READY,
        PLAYING,
        PAUSED,
        /** Stopped and back at the start. */
        STOPPED,
        REACHED_END,
        ERROR
    }

    public enum MEDIA_TYPE {
        /** Played on the target, through the SurfaceTexture. */
        ON_TEXTURE
    }

    /**
     * Guards every field but _state and _activity, because the main thread and ARView's GL thread
     * both use the player.
     */
    private final Object _lock = new Object();
    private boolean _initialized;
    private Activity _activity;

    private MediaPlayer _mediaPlayer;
    private MEDIA_TYPE _mediaType;
    /**
     * Volatile, so getStatus can read it without taking the lock.
     */
    private volatile MEDIA_STATE _state = MEDIA_STATE.NOT_READY;
    private boolean _playOnPrepared;
    private int _seekOnPrepared;

    private SurfaceTexture _surfaceTexture;
    private Surface _surface;
    private boolean _frameAvailable;
    private boolean _hasFrame;

    public void init() {
        synchronized (_lock) {
            _initialized = true;
            _state = MEDIA_STATE.NOT_READY;
        }
    }

    /** Unloads the media and frees the surface. The player can be used again after init. */
    public void deinit() {
        // Unloaded first, so the player has left the surface before the surface is released.
        unload();
        synchronized (_lock) {
            releaseSurface();
            _initialized = false;
            _activity = null;
        }
    }

    /** The activity the media is opened with, and whose volume keys control the video. */
    public void setActivity(Activity activity) {
        _activity = activity;
    }

    /**
     * Makes the SurfaceTexture the video is decoded onto, on this GL texture of ARView's. A player
     * that has media loaded goes on with it on the new surface. Returns false without a texture
     * (an ID below 1).
     */
    public boolean setupSurfaceTexture(int textureID) {
        // GL never hands out texture name 0, so IDs below 1 mean there is no texture.
        if (textureID < 1) {
            return false;
        }
        synchronized (_lock) {
            if (!_initialized) {
                return false;
            }
            SurfaceTexture surfaceTexture = new SurfaceTexture(textureID);
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture st) {
                    synchronized (_lock) {
                        // A replaced SurfaceTexture may still call back; its frames are ignored.
                        if (st == _surfaceTexture) {
                            _frameAvailable = true;
                        }
                    }
                }
            });
            Surface surface = new Surface(surfaceTexture);
            // A loaded player is moved onto the new surface before the old one is released.
            if (_mediaPlayer != null) {
                _mediaPlayer.setSurface(surface);
            }
            // The old surface goes only once the player has left it.
            releaseSurface();
            _surfaceTexture = surfaceTexture;
            _surface = surface;
        }
        return true;
    }

    /**
     * Starts loading the media at path (a file path or a URL). Once it is ready it seeks to
     * seekPosition (milliseconds, when above 0) and plays if playImmediately. Returns false if it
     * can't start loading, or if media is loaded already (unload first).
     */
    public boolean loadMedia(String path, MEDIA_TYPE type, boolean playImmediately, int seekPosition) {
        synchronized (_lock) {
            // Only one player exists at a time; a second load is refused and the first player is
            // left untouched.
            if (!_initialized || path == null || type == null || _mediaPlayer != null) {
                return false;
            }
            // For ON_TEXTURE, setupSurfaceTexture has to come before loadMedia.
            if (type == MEDIA_TYPE.ON_TEXTURE && _surface == null) {
                return false;
            }
            MediaPlayer player = new MediaPlayer();
            try {
                // With an activity the path is parsed as a Uri; without one it goes to the player
                // as a plain path or URL.
                if (_activity != null) {
                    player.setDataSource(_activity, Uri.parse(path));
                } else {
                    player.setDataSource(path);
                }
                player.setSurface(_surface);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setOnPreparedListener(this);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
                // These are set before prepareAsync because onPrepared reads them.
                _mediaPlayer = player;
                _mediaType = type;
                _playOnPrepared = playImmediately;
                _seekOnPrepared = seekPosition;
                _state = MEDIA_STATE.NOT_READY;
                player.prepareAsync();
                return true;
            } catch (Exception ex) {
                Log.w(TAG, "Couldn't load " + path + ": " + ex);
                player.release();
                _mediaPlayer = null;
                _state = MEDIA_STATE.ERROR;
                return false;
            }
        }
    }

    /** Stops and releases the media. Returns false if none was loaded. */
    public boolean unload() {
        synchronized (_lock) {
            if (_mediaPlayer == null) {
                return false;
            }
            try {
                _mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
                // Not prepared yet: nothing to stop.
            }
            _mediaPlayer.release();
            _mediaPlayer = null;
            _mediaType = null;
            // updateVideoData reports no frame until the new media decodes one.
            _hasFrame = false;
            _state = MEDIA_STATE.NOT_READY;
            return true;
        }
    }

    /** Stops the video and puts it back at the start; play starts it again. */
    public boolean stop() {
        synchronized (_lock) {
            if (!isPrepared()) {
                return false;
            }
            // Only a playing video needs pausing; from READY, PAUSED or REACHED_END it just seeks
            // to 0.
            if (_state == MEDIA_STATE.PLAYING) {
                _mediaPlayer.pause();
            }
            _mediaPlayer.seekTo(0);
            _state = MEDIA_STATE.STOPPED;
            return true;
        }
    }

    /** Plays from where the video is, or from the start once it has reached the end. */
    public boolean play() {
        synchronized (_lock) {
            if (!isPrepared()) {
                return false;
            }
            // Once the video has ended, play starts it from the beginning rather than at the end.
            if (_state == MEDIA_STATE.REACHED_END) {
                _mediaPlayer.seekTo(0);
            }
            _mediaPlayer.start();
            _state = MEDIA_STATE.PLAYING;
        }
        // Read once into a local, so the null check and the call see the same activity.
        Activity activity = _activity;
        if (activity != null) {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        return true;
    }

    public boolean pause() {
        synchronized (_lock) {
            if (_state != MEDIA_STATE.PLAYING || _mediaPlayer == null) {
                return false;
            }
            _mediaPlayer.pause();
            _state = MEDIA_STATE.PAUSED;
            return true;
        }
    }

    public MEDIA_STATE getStatus() {
        return _state;
    }

    /** Whether loaded media can be played on the target. */
    public boolean isPlayableOnTexture() {
        synchronized (_lock) {
            return _mediaType == MEDIA_TYPE.ON_TEXTURE && isPrepared();
        }
    }

    /** The position in milliseconds, 0 when nothing is loaded. */
    public int getCurrentPosition() {
        synchronized (_lock) {
            return isPrepared() ? _mediaPlayer.getCurrentPosition() : 0;
        }
    }

    /**
     * Call on ARView's GL thread, with the video's GL texture bound to that thread's context:
     * latches the newest decoded frame into the texture and puts its texture-coordinate transform
     * in transform (16 floats). Returns whether the texture holds a frame to draw.
     */
    boolean updateVideoData(float[] transform) {
        synchronized (_lock) {
            if (_surfaceTexture == null) {
                return false;
            }
            // updateTexImage runs only when a frame has arrived, and only on the GL thread whose
            // context owns the texture.
            if (_frameAvailable) {
                _frameAvailable = false;
                _surfaceTexture.updateTexImage();
                _hasFrame = true;
            }
            // Once a frame is latched, later calls keep returning it until the media is unloaded
            // or the surface is replaced.
            if (_hasFrame) {
                _surfaceTexture.getTransformMatrix(transform);
            }
            return _hasFrame;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // MediaPlayer listeners
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        boolean play;
        synchronized (_lock) {
            // Ignores a player that has been unloaded or replaced since.
            if (mediaPlayer != _mediaPlayer) {
                return;
            }
            _state = MEDIA_STATE.READY;
            // A seek position of 0 or below starts the video at the beginning.
            if (_seekOnPrepared > 0) {
                mediaPlayer.seekTo(_seekOnPrepared);
            }
            play = _playOnPrepared;
        }
        // play checks readiness again under the lock and returns false if the media was unloaded
        // meanwhile.
        if (play) {
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        synchronized (_lock) {
            // A completion doesn't overwrite an earlier error.
            if (mediaPlayer == _mediaPlayer && _state != MEDIA_STATE.ERROR) {
                _state = MEDIA_STATE.REACHED_END;
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        synchronized (_lock) {
            if (mediaPlayer == _mediaPlayer) {
                Log.w(TAG, "Playback error " + what + "/" + extra);
                _state = MEDIA_STATE.ERROR;
            }
        }
        // Handled: no completion callback follows.
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Private
    private boolean isPrepared() {
        // READY, PLAYING, PAUSED, STOPPED and REACHED_END count as prepared.
        return _mediaPlayer != null && _state != MEDIA_STATE.NOT_READY && _state != MEDIA_STATE.ERROR;
    }

    private void releaseSurface() {
        if (_surface != null) {
            _surface.release();
            _surface = null;
        }
        if (_surfaceTexture != null) {
            _surfaceTexture.release();
            _surfaceTexture = null;
        }
        _frameAvailable = false;
        _hasFrame = false;
    }
}

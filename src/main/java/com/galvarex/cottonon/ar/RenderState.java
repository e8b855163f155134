package com.galvarex.cottonon.ar;

/**
 * The state of one target's content, kept by the data source and read by ARView. The fields ARView
 * reads from its GL thread are volatile.
 */
public class RenderState {
    /** The player of the target's video, or null for image content. */
    public volatile VideoPlayer videoPlayer;
    /** The image shown on the target while no video frame is. */
    public volatile Texture posterImageTexture;
    /** The GL texture the video is decoded onto, or -1 while ARView has bound none. */
    public volatile int videoPlaybackTextureID = -1;
    /** Asks ARView to (re)load the video once it has a texture for it. */
    public volatile boolean videoLoadRequested;
    /** Whether the video plays as soon as it is (re)loaded. */
    public boolean videoWasPlaying;
    /** Where, in milliseconds, a reloaded video starts. */
    public int videoSeekPosition;
    /** How the video may be played. */
    public VideoPlayer.MEDIA_TYPE videoCanRequestType = VideoPlayer.MEDIA_TYPE.ON_TEXTURE;
    /** Whether the video plays as soon as it is first loaded; otherwise a tap plays it. */
    public boolean videoShouldPlayImmediately;
}

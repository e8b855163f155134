package com.galvarex.cottonon.ar;

import com.galvarex.cottonon.model.ARContent;

/**
 * The content shown on the targets of the data set, by target index (the target's place in the
 * data set) or name. ARView calls it from its GL thread as well as from the main thread.
 */
public interface TargetDataSource {
    /** The number of targets in the data set. */
    int targetCount();

    /** The index of the named target, or -1 when it has no content to show. */
    int getTargetIndex(String key);

    /** The content of the named target, or null when there is none to show. */
    ARContent getContent(String targetName);

    /** The content of the target at this index, or null when there is none to show. */
    ARContent getContent(int targetIndex);

    /** Where the target's media is, or null. */
    String getMediaURL(int targetIndex);

    /** The target's render state, or null when it has no content to show. */
    RenderState getRenderState(int targetIndex);

    /** The image shown on the target while no video frame is, or null. */
    Texture getPosterTexture(int targetIndex);

    /** The player of the target's video, or null. */
    VideoPlayer getVideoPlayer(int targetIndex);

    /** A tap on the target: returns true when it was acted on (its link was followed). */
    boolean handleTapOnTarget(int targetIndex);

    /** False while the camera isn't what is shown (a captured image or an overlay is). */
    boolean environmentIsActive();
}

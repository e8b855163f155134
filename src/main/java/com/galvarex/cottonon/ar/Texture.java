package com.galvarex.cottonon.ar;

import android.graphics.Bitmap;

/**
 * An image to draw on a target. It keeps the bitmap: ARView uploads it into each GL context it
 * draws in.
 */
public class Texture {
    private final Bitmap _bitmap;

    /**
     * Private: instances come only from loadTextureFromBitmap, so the bitmap is never null.
     */
    private Texture(Bitmap bitmap) {
        _bitmap = bitmap;
    }

    /** The texture of the bitmap, or null without one. */
    public static Texture loadTextureFromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return new Texture(bitmap);
    }

    Bitmap getBitmap() {
        return _bitmap;
    }
}

/*
 * Builds an animated GIF drawable from bytes held in memory by passing a stream over them to the
 * library superclass constructor. The constructor is private, so fromByteArray is the only way to
 * create one.
 */
package com.galvarex.cottonon.handy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifAnimationDrawable extends com.hipmob.gifanimationdrawable.GifAnimationDrawable {
    private GifAnimationDrawable(InputStream is) throws IOException {
        super(is);
    }

    public static GifAnimationDrawable fromByteArray(byte[] gifDataByteArray) {
        InputStream input = null;
        try {
            input = new ByteArrayInputStream(gifDataByteArray);
            return new GifAnimationDrawable(input);
        }
        catch (Exception exception) {
            // Any failure, including an IOException from the superclass, reaches the caller as an
            // unchecked RuntimeException.
            throw new RuntimeException(exception);
        }
        finally {
            if (input != null) {
                try {
                    // Closing a ByteArrayInputStream has no effect, so ignoring a failure here
                    // loses nothing.
                    input.close();
                }
                catch (Exception ignore) { }
            }
        }
    }
}

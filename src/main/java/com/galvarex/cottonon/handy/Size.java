package com.galvarex.cottonon.handy;

import java.io.Serializable;

/**
 * A width and a height in pixels. Serializable because modules that hold it are archived.
 */
public class Size implements Serializable {
    /**
     * A fixed ID keeps archived Sizes readable when the class is rebuilt.
     */
    private static final long serialVersionUID = 1L;

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

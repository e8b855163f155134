/*
 * Serializable image reference with optional size, tap link, external-link flag and GIF flag,
 * shared by several module kinds.
 */
package com.galvarex.cottonon.model;

import com.galvarex.cottonon.handy.Size;

import java.io.Serializable;

public class ImageType implements Serializable {
    private static final long serialVersionUID = 1L;
	public String image;
	public String link;
	public Size size;
	public boolean isExternalLink;
	public boolean isGif;
}

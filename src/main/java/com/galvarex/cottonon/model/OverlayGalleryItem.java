/*
 * Serializable holder for three images: an overlay plus its on and off thumbnails.
 */
package com.galvarex.cottonon.model;

import java.io.Serializable;

public class OverlayGalleryItem implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public ImageType overlayImage;
	public ImageType thumbnailOn;
	public ImageType thumbnailOff;
	
}

/*
 * Serializable video description: a type string, a link and a display size.
 */
package com.galvarex.cottonon.model;

import com.galvarex.cottonon.handy.Size;

import java.io.Serializable;

public class VideoType implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String type;
	public String link;
	public Size size;
	
}

/*
 * Serializable holder for one AR trigger's key, media URL, media kind and link, filled by
 * ContentItemList.updateModules.
 */
package com.galvarex.cottonon.model;

import java.io.Serializable;

public class ARContent implements Serializable {
    private static final long serialVersionUID = 1L;
	public static enum Type { IMAGE, VIDEO };
	public String key;
	public String mediaURL;
	public Type type;
	public String link;
	public boolean isExternalLink;
	public boolean mediaLoaded;
}

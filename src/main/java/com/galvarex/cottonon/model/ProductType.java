/*
 * Serializable product record holding a name, a price, status text and a link flagged as external
 * or not.
 */
package com.galvarex.cottonon.model;

import java.io.Serializable;

public class ProductType implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String name;
	public String price;
	public String status;
	public String link;
	public boolean isExternalLink;
}

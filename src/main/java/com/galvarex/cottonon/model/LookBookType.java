/*
 * Serializable lookbook entry: one image, name, description and the product links parsed from its
 * LinkList.
 */
package com.galvarex.cottonon.model;

import java.io.Serializable;
import java.util.List;

public class LookBookType implements Serializable {
    private static final long serialVersionUID = 1L;

    public ImageType image;
    public String name;
    public String desc;
    public List<ProductType> products;
}

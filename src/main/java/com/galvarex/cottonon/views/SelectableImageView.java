/*
 * Shows one of two bitmaps, centered without scaling, according to the view's selected state. The
 * constructor calls setSelected(false), so the unselected image appears from the start.
 */
package com.galvarex.cottonon.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class SelectableImageView extends ImageView {

    private Bitmap _image;
    private Bitmap _selectedImage;

    public SelectableImageView(Context context, Bitmap image, Bitmap selectedImage) {
        super(context);

        this._image = image;
        this._selectedImage = selectedImage;

        setScaleType(ScaleType.CENTER);
        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setImageBitmap(selected ? _selectedImage : _image);
    }

}

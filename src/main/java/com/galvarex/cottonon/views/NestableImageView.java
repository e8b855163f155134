/*
 * Wraps a single ImageView in a FrameLayout and forwards the bitmap, drawable, scale-type and
 * drawable-read calls to it, so the image lives as a child of a layout that can hold further
 * children.
 */
package com.galvarex.cottonon.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class NestableImageView extends FrameLayout {

    private ImageView _imageView;

    public NestableImageView(Context context) {
        super(context);

        // Added without params, so FrameLayout's default of matching the parent in both directions
        // applies.
        _imageView = new ImageView(context);
        addView(_imageView);
    }

    public void setImageBitmap(Bitmap bm) {
        _imageView.setImageBitmap(bm);
    }

    public void setImageDrawable(Drawable drawable) {
        _imageView.setImageDrawable(drawable);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        _imageView.setScaleType(scaleType);
    }

    public Drawable getDrawable() {
        return _imageView.getDrawable();
    }


}

package com.galvarex.cottonon.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvarex.cottonon.handy.ViewUtils;

/**
 * A store marker: the marker image with its number drawn on top. Shown as a view in the store list
 * and turned into a bitmap for the map.
 */
public class MapMarker extends NestableImageView {

    private TextView _label;

    public MapMarker(Context context) {
        super(context);

        // The number is centred over the marker image on a single line.
        _label = new Label(context);
        _label.setTextColor(Color.WHITE);
        _label.setTextSize(12);
        _label.setTypeface(_label.getTypeface(), Typeface.BOLD);
        _label.setSingleLine();
        _label.setGravity(Gravity.CENTER);
        addView(_label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setImageResourceID(int resourceID) {
        // The ID must name a drawable. An unknown ID makes getResources throw.
        setImageDrawable(getResources().getDrawable(resourceID));
    }

    public void setLabel(String label) {
        _label.setText(label);
    }

    /**
     * Draws the marker into a new bitmap. A marker that is not in a layout (the one the map's
     * icons are drawn from) is first measured and laid out at its natural size.
     */
    public Bitmap toBitmap() {
        if (getParent() == null) {
            // UNSPECIFIED lets the image and label take their own size. Without measure and layout
            // the view would be 0×0 and draw nothing.
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            measure(unspecified, unspecified);
            layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }

        return ViewUtils.toBitmap(this);
    }
}

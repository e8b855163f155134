/*
 * A text view with the app's condensed typeface, text squeezed horizontally to 85% width and black
 * text, used in place of a plain TextView.
 */
package com.galvarex.cottonon.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galvarex.cottonon.App;

public class Label extends TextView {
    public Label(Context context) {
        super(context);
        configureView(context);
    }

    public Label(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureView(context);
    }

    public Label(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureView(context);
    }

    private void configureView(Context context) {
        setTypeface(App.condensedTypeface());
        setTextScaleX(0.85f);
        setTextColor(Color.BLACK);
    }
}

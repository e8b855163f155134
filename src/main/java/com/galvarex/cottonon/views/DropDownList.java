/*
 * A drop-down list styled like the login text fields, which draws a down arrow in its bottom-right
 * corner and, when marked mandatory, an indicator image to its right. Both bitmaps are decoded
 * once during construction and reused on every draw. When the list gains focus it closes the
 * on-screen keyboard, which matters because it is focusable in touch mode and can take focus from
 * a text field.
 */
package com.galvarex.cottonon.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.R;
import com.galvarex.cottonon.handy.Device;

public class DropDownList extends Spinner {
    private Bitmap _arrow, _mandatoryIndicator;
    private boolean _mandatory;

    public DropDownList(Context context) {
        super(context);
        configureView(context);
    }

    public DropDownList(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureView(context);
    }

    public DropDownList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureView(context);
    }

    private void configureView(Context context) {
        setFocusable(true);
        setFocusableInTouchMode(true);

        setBackgroundResource(R.drawable.login_text_field);
        // Padding is converted to pixels by Device.toPixels, leaving room on the left for the text
        // and a small gap on the right.
        setPadding(Device.toPixels(10), Device.toPixels(0), Device.toPixels(5), Device.toPixels(0));

        _arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_down);
        _mandatoryIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.mandatory_field);
    }

    public void setMandatory(boolean mandatory) {
        _mandatory = mandatory;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arrow is aligned to the canvas's right and bottom edges, so it stays in the corner
        // at any size.
        canvas.drawBitmap(_arrow, canvas.getWidth() - _arrow.getWidth(), canvas.getHeight() - _arrow.getHeight(), null);

        // setMandatory only stores the flag, so the indicator shows or hides on the next draw.
        if (_mandatory) {
            int margin = Device.toPixels(5);
            // The x position is past the canvas width, so the marker only shows where the parent
            // leaves room beside this view and does not clip its children to their bounds.
            canvas.drawBitmap(_mandatoryIndicator, canvas.getWidth()+margin, Device.toPixels(10), null);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Only gaining focus triggers the keyboard dismissal; losing focus does nothing extra.
        if (focused) {
            App.dismissKeyboard(this);
        }
    }
}

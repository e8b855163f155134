/*
 * Draws a page indicator as a rounded rectangle filling the view, red when selected and white
 * otherwise. No state is kept; every draw reads the current size and selection.
 */
package com.galvarex.cottonon.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PagerDot extends View {

    public PagerDot(Context context) {
        super(context);
        configureView(context);
    }

    public PagerDot(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureView(context);
    }

    public PagerDot(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureView(context);
    }

    private void configureView(Context context) {

    }

    @Override
    protected void onDraw(Canvas canvas) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        RectF rect = new RectF(0, 0, getWidth(), getHeight());

        // The color is chosen on every draw from the selected flag, so no separate state is
        // stored.
        paint.setColor(isSelected() ? Color.parseColor("#eb283b") : Color.WHITE);

        // A radius of half the height makes a square view a circle and a wider view a pill.
        canvas.drawRoundRect(rect, getHeight() / 2f, getHeight() / 2f, paint);
        super.onDraw(canvas);
    }


    @Override
    public void setSelected (boolean selected) {
        super.setSelected(selected);
        // View.setSelected already redraws on a change; requestLayout also asks for a new measure
        // and layout pass.
        requestLayout();
    }


}

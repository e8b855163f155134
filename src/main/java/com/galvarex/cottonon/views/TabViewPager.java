/*
 * A ViewPager that ignores all touch input, neither intercepting nor handling events, so pages
 * change only when code sets the current item.
 */
package com.galvarex.cottonon.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TabViewPager extends ViewPager {

    public TabViewPager(Context context) {
        super(context);
        configureView();
    }

    public TabViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureView();
    }

    private void configureView() {

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}

/*
 * Lays out a horizontal bar of three slots: a padded left item, a title filling the remaining
 * width and a padded right item. bindNavigationItem copies a NavigationItem's views into these
 * slots. The side slots can cross-fade, keeping old and new views in the container together until
 * FadeOutAnimation removes the old one, while the title is swapped at once. The current-item
 * fields are what FadeOutAnimation checks before removing a view.
 */
package com.galvarex.cottonon.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galvarex.cottonon.ViewFragment;
import com.galvarex.cottonon.handy.Device;

import java.lang.ref.WeakReference;

public class NavigationBar extends LinearLayout {

    private View _leftItemView;
    private View _titleView;
    private View _rightItemView;

    /**
     * Each side container holds its current view and, during a fade, the outgoing one as well.
     */
    private FrameLayout _leftItemContainer;
    private FrameLayout _titleViewContainer;
    private FrameLayout _rightItemContainer;

    public NavigationBar(Context context) {
        super(context);

        // Left item container
        _leftItemContainer = new FrameLayout(context);
        _leftItemContainer.setPadding(Device.toPixels(7), Device.toPixels(9), Device.toPixels(7), Device.toPixels(9));
        // Weight 0 with WRAP_CONTENT keeps the side slots at their content width; the title slot
        // takes weight 1 on a zero base width, so it gets all the space left over.
        addView(_leftItemContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0f));

        // Title view container
        _titleViewContainer = new FrameLayout(context);
        addView(_titleViewContainer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        // Right item container
        _rightItemContainer = new FrameLayout(context);
        _rightItemContainer.setPadding(Device.toPixels(7), Device.toPixels(9), Device.toPixels(7), Device.toPixels(9));
        addView(_rightItemContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0f));

    }

    /**
     * A missing bar button item becomes null, which clears that slot; the animate flags decide
     * whether each side change fades.
     */
    public void bindNavigationItem(ViewFragment.NavigationItem navigationItem) {
        setLeftItemView(
            (navigationItem.getLeftBarButtonItem() != null) ? navigationItem.getLeftBarButtonItem().getView() : null,
            navigationItem.animateLeftBarButtonItem());

        setTitleView(navigationItem.getTitleView());

        setRightItemView(
            (navigationItem.getRightBarButtonItem() != null) ? navigationItem.getRightBarButtonItem().getView() : null,
            navigationItem.animateRightBarButtonItem());
    }

    private void setLeftItemView(View view, boolean animated) {
        // Passing the current view again does nothing, so rebinding the same item neither restarts
        // the fades nor adds the child twice.
        if(view != _leftItemView) {
            if(view != null) {
                // The new view is added before the old one is removed, so during an animated
                // switch both stay in the container while they cross-fade. A view still fading out
                // from an earlier switch is still in the container: it stays, and its fade stops.
                if(view.getParent() == _leftItemContainer) {
                    view.clearAnimation();
                }
                else {
                    _leftItemContainer.addView(view);
                }

                if(animated) {
                    view.startAnimation(new NavigationBar.FadeInAnimation());

                    if(_leftItemView != null) {
                        _leftItemView.startAnimation(new NavigationBar.FadeOutAnimation(_leftItemView));
                    }
                }
                else {
                    if(_leftItemView != null) {
                        _leftItemContainer.removeView(_leftItemView);
                    }
                }
            }
            else {
                // This branch runs only when a current view exists, because a null view that
                // equals a null current view is caught above; with animation, the old view stays
                // until its fade-out removes it.
                if(animated) {
                    _leftItemView.startAnimation(new NavigationBar.FadeOutAnimation(_leftItemView));
                }
                else {
                    _leftItemContainer.removeView(_leftItemView);
                }
            }

            _leftItemView = view;
        }
    }

    /**
     * The title is replaced without animation, and removeAllViews also drops anything a previous
     * title left in the container.
     */
    private void setTitleView(View view) {
        if(view != _titleView) {
            // Remove current views and add new one if available.
            _titleViewContainer.removeAllViews();

            if(view != null) {
                _titleViewContainer.addView(view);
            }

            _titleView = view;
        }
    }

    /**
     * Mirrors setLeftItemView for the right slot, with the same cross-fade rules.
     */
    private void setRightItemView(View view, boolean animated) {
        if(view != _rightItemView) {
            if(view != null) {
                if(view.getParent() == _rightItemContainer) {
                    view.clearAnimation();
                }
                else {
                    _rightItemContainer.addView(view);
                }

                if(animated) {
                    view.startAnimation(new NavigationBar.FadeInAnimation());

                    if(_rightItemView != null) {
                        _rightItemView.startAnimation(new NavigationBar.FadeOutAnimation(_rightItemView));
                    }
                }
                else {
                    if(_rightItemView != null) {
                        _rightItemContainer.removeView(_rightItemView);
                    }
                }
            }
            else {
                if(animated) {
                    _rightItemView.startAnimation(new NavigationBar.FadeOutAnimation(_rightItemView));
                }
                else {
                    _rightItemContainer.removeView(_rightItemView);
                }
            }

            _rightItemView = view;
        }
    }

    /**
     * Fades from transparent to opaque over 200 ms and keeps the end state, so the view stays
     * visible afterwards.
     */
    class FadeInAnimation extends AlphaAnimation {
        public FadeInAnimation() {
            super(0, 1);
            setFillAfter(true);
            setDuration(200);
        }
    }

    /**
     * Removes its view from the parent when the fade ends, unless the view has been made the
     * current item again. Removal is posted because a view cannot be detached safely inside its
     * own animation callback.
     */
    class FadeOutAnimation extends AlphaAnimation implements Animation.AnimationListener {
        WeakReference<View> _view;

        public FadeOutAnimation(View view) {
            super(1, 0);

            _view = new WeakReference<View>(view);
            setAnimationListener(this);
            // fillAfter keeps the view at zero alpha after the fade, so it does not reappear
            // between the end of the fade and the posted removal.
            setFillAfter(true);
            setDuration(200);
        }

        public void onAnimationStart(Animation animation) {}

        public void onAnimationEnd(Animation animation) {
            // Remove view when the fade-out is finished.
            final View view = _view.get();

            if (view != null) {
                // new Handler() binds to the calling thread's looper, and animation callbacks
                // arrive on the UI thread, so the removal runs there after this callback returns.
                new Handler().post(new Runnable() {
                    public void run() {
                        if (view != _leftItemView && view != _rightItemView) {
                            ((ViewGroup)view.getParent()).removeView(view);
                        }
                        _view = null;
                    }
                });
            }
        }

        public void onAnimationRepeat(Animation animation) {}
    }

}

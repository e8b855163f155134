package com.galvarex.cottonon;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvarex.cottonon.views.Label;
import com.galvarex.cottonon.views.NavigationBar;

/**
 * Base of every screen. The view is made once by loadView() and kept until the fragment is
 * destroyed, so a screen that comes back (revealed by a pop, or a tab shown again) shows the same
 * view. Subclasses get viewDidLoad/viewDidUnload around that view and
 * viewWillAppear/viewDidAppear/viewWillDisappear/viewDidDisappear around each time it is shown.
 *
 * A fragment with no parent fragment (a tab's NavigationFragment in the pager, the fragment of
 * WebViewActivity) drives its own appearance: it appears when it is resumed, visible to the user
 * (the pager's user-visible hint) and not hidden, and disappears when any of these ends. A
 * fragment inside a NavigationFragment gets these calls from the NavigationFragment instead.
 */
public class ViewFragment extends Fragment {
    private ViewGroup _viewGroup;
    private final NavigationItem _navigationItem = new NavigationItem();

    /**
     * True from viewDidLoad until viewDidUnload; keeps those two calls paired once each.
     */
    private boolean _viewLoaded;
    private boolean _resumed;
    /**
     * The last call made was appear; updateAppearance compares against it so appear and disappear
     * alternate.
     */
    private boolean _appeared;

    // =============================================================================================
    // region View
    // =============================================================================================

    /**
     * Makes the view and hands it to setViewGroup. The default view is an empty FrameLayout.
     */
    protected void loadView() {
        // Needs getActivity(), so the fragment must be attached; onCreateView is where this runs.
        setViewGroup(new FrameLayout(getActivity()));
    }

    protected void setViewGroup(ViewGroup viewGroup) {
        _viewGroup = viewGroup;
    }

    public ViewGroup getViewGroup() {
        return _viewGroup;
    }

    /**
     * Runs once, after the hosting activity's onCreate, when getView() is available.
     */
    public void viewDidLoad() {

    }

    /**
     * Runs once, when the view loaded by loadView is let go with the fragment.
     */
    public void viewDidUnload() {

    }

    // =============================================================================================
    // endregion
    // =============================================================================================

    // =============================================================================================
    // region Appearance
    // =============================================================================================

    public void viewWillAppear() {

    }

    public void viewDidAppear() {

    }

    public void viewWillDisappear() {

    }

    public void viewDidDisappear() {

    }

    /**
     * Makes the appear or disappear calls when the state of a fragment with no parent fragment
     * changes; each change calls will and did once.
     */
    private void updateAppearance() {
        // Inside a parent fragment the NavigationFragment makes these calls; making them here as
        // well would double them.
        if (getParentFragment() != null) {
            return;
        }

        // _viewLoaded is needed because the pager can set the visible hint before any view exists.
        // With it, viewWillAppear never runs before viewDidLoad.
        boolean appear = _viewLoaded && _resumed && getUserVisibleHint() && !isHidden();
        // A repeated resume, hint or hide that leaves the result unchanged makes no calls.
        if (appear == _appeared) {
            return;
        }

        _appeared = appear;
        if (appear) {
            viewWillAppear();
            viewDidAppear();
        }
        else {
            viewWillDisappear();
            viewDidDisappear();
        }
    }

    // =============================================================================================
    // endregion
    // =============================================================================================

    // =============================================================================================
    // region Navigation
    // =============================================================================================

    /**
     * The NavigationFragment that holds this fragment, or null when it is not in one.
     */
    public NavigationFragment getNavigationFragment() {
        // Walks up any number of levels; the nearest NavigationFragment wins.
        for (Fragment fragment = getParentFragment(); fragment != null; fragment = fragment.getParentFragment()) {
            if (fragment instanceof NavigationFragment) {
                return (NavigationFragment) fragment;
            }
        }

        return null;
    }

    public NavigationBar getNavigationBar() {
        NavigationFragment navigationFragment = getNavigationFragment();
        return (navigationFragment != null) ? navigationFragment.getNavigationBar() : null;
    }

    public NavigationItem getNavigationItem() {
        return _navigationItem;
    }

    /**
     * Sets the title that the navigation bar shows while this fragment is on top.
     */
    public void setTitle(String title) {
        _navigationItem.setTitle(title);
    }

    // =============================================================================================
    // endregion
    // =============================================================================================

    // =============================================================================================
    // region Fragment
    // =============================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view outlives onDestroyView. loadView runs only for the first onCreateView or after
        // onDestroy has dropped the view. The container is never used.
        if (_viewGroup == null) {
            loadView();
        }

        // A kept view is still inside the wrapper the fragment manager made around it the last
        // time it was shown; it has to leave it before it can be shown again.
        ViewParent parent = _viewGroup.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(_viewGroup);
        }

        return _viewGroup;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Called each time the view is made again; viewDidLoad only the first time.
        if (!_viewLoaded && getView() != null) {
            _viewLoaded = true;
            viewDidLoad();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        _resumed = true;
        updateAppearance();
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so the disappear calls come before the base class pauses.
        _resumed = false;
        updateAppearance();

        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // super first: updateAppearance reads getUserVisibleHint(), which must already hold the
        // new value.
        super.setUserVisibleHint(isVisibleToUser);

        updateAppearance();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // isHidden() already returns the new state when this runs.
        super.onHiddenChanged(hidden);

        updateAppearance();
    }

    @Override
    public void onDestroy() {
        // viewDidUnload only follows a viewDidLoad that actually ran.
        if (_viewLoaded) {
            _viewLoaded = false;
            viewDidUnload();
        }
        // Dropped so a later onCreateView makes a fresh view through loadView.
        _viewGroup = null;

        super.onDestroy();
    }

    // =============================================================================================
    // endregion
    // =============================================================================================

    // =============================================================================================
    // region Nested types
    // =============================================================================================

    /**
     * What the navigation bar shows for this fragment: a title, and no bar button items (no screen
     * of the app sets any).
     */
    public class NavigationItem {
        private String _title;
        private TextView _titleView;

        /**
         * Only the enclosing fragment makes its item; there is exactly one per fragment.
         */
        private NavigationItem() {

        }

        /**
         * Reached through ViewFragment.setTitle. A title set before any label exists is kept for
         * getTitleView.
         */
        private void setTitle(String title) {
            _title = title;

            if (_titleView != null) {
                _titleView.setText(title);
            }
        }

        public BarButtonItem getLeftBarButtonItem() {
            return null;
        }

        public boolean animateLeftBarButtonItem() {
            return false;
        }

        /**
         * A new title label each time the item is bound, so a label never has to leave a bar it
         * was put in before (a tab's bar is made again when the pager rebuilds its view); a later
         * setTitle changes the label given last.
         */
        public View getTitleView() {
            // No activity, no context for a label; callers get null and show no title.
            if (getActivity() == null) {
                return null;
            }

            _titleView = new Label(getActivity());
            _titleView.setTypeface(_titleView.getTypeface(), Typeface.BOLD);
            // 17 sp, as setTextSize(float) takes scaled pixels.
            _titleView.setTextSize(17);
            _titleView.setGravity(Gravity.CENTER);
            _titleView.setSingleLine();
            _titleView.setEllipsize(TextUtils.TruncateAt.END);
            _titleView.setText(_title);

            return _titleView;
        }

        public BarButtonItem getRightBarButtonItem() {
            return null;
        }

        public boolean animateRightBarButtonItem() {
            return false;
        }
    }

    // =============================================================================================
    // endregion
    // =============================================================================================
}

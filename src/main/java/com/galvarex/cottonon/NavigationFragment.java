/*
 * Keeps a stack of ViewFragments inside one page, with a NavigationBar laid over a frame that
 * shows the top one. pushViewFragment replaces the frame's fragment and adds a child back-stack
 * entry, and popViewFragment pops both, so _viewFragmentStack mirrors the child back stack with
 * the root at index 0. Each move calls the appearance hooks of the leaving and arriving fragments,
 * rebinds the bar to the top's navigation item and fades the activity's tab bar so it shows only
 * at the root. Lifecycle hooks and activity results are passed to the top fragment.
 */
package com.galvarex.cottonon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galvarex.cottonon.views.NavigationBar;

import java.util.ArrayList;
import java.util.List;

public class NavigationFragment extends ViewFragment {
    private static final String ROOT_TAG = "root";

    private final ArrayList<ViewFragment> _viewFragmentStack = new ArrayList<ViewFragment>();
    private ViewFragment _rootViewFragment;

    private FrameLayout _viewGroup;
    private FrameLayout _viewFragmentHolder;
    private NavigationBar _navigationBar;

    /**
     * Set true on each view creation so the next onResume binds the new bar to the top fragment.
     */
    private boolean _navigationBarInitialBind = true;

    public NavigationFragment() {

    }

    public static Fragment newInstance(ViewFragment rootViewFragment) {
        NavigationFragment fragment = new NavigationFragment();
        // The root is held in a field; a NavigationFragment rebuilt by the system finds it again
        // among the child fragments that it restores, by the ROOT_TAG it was added under.
        fragment._rootViewFragment = rootViewFragment;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After the system rebuilds this fragment the field is null, and the root is found under
        // ROOT_TAG.
        if (_rootViewFragment == null)
            _rootViewFragment = (ViewFragment) getChildFragmentManager().findFragmentByTag(ROOT_TAG);

        _viewGroup = new FrameLayout(getActivity());

        _viewFragmentHolder = new FrameLayout(getActivity());
        // The holder needs a view id for the transaction to add into; it is taken from the root
        // class's hash code.
        _viewFragmentHolder.setId(_rootViewFragment.getClass().hashCode());
        _viewGroup.addView(_viewFragmentHolder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        _navigationBar = new NavigationBar(getActivity());
        _navigationBarInitialBind = true;
        _viewGroup.addView(_navigationBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The root is added only once; when the view is recreated the stack is not added to again.
        // A rebuilt fragment starts with an empty stack and a root that is already restored.
        if (_viewFragmentStack.isEmpty())
            _viewFragmentStack.add(_rootViewFragment);
        if (!_rootViewFragment.isAdded())
            transaction.add(_viewFragmentHolder.getId(), _rootViewFragment, ROOT_TAG);
        transaction.commit();

        return _viewGroup;
    }

    @Override
    public ViewGroup getViewGroup() {
        return _viewGroup;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new bar (made in onCreateView) is bound on the next resume; later changes bind it in push and pop.
        if (_navigationBarInitialBind) {
            bindNavigationBar();

            _navigationBarInitialBind = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment fragment = currentFragment();
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Top of the stack, or null when empty; the hook methods below call it without a check, so
     * they rely on onCreateView having stacked the root.
     */
    private ViewFragment currentFragment() {
        return _viewFragmentStack.size() > 0 ? _viewFragmentStack.get(_viewFragmentStack.size() - 1) : null;
    }

    @Override
    public void viewWillAppear() {
        currentFragment().viewWillAppear();
    }

    @Override
    public void viewDidAppear() {
        currentFragment().viewDidAppear();
    }

    @Override
    public void viewWillDisappear() {
        currentFragment().viewWillDisappear();
    }

    @Override
    public void viewDidDisappear() {
        currentFragment().viewDidDisappear();
    }

    public List<ViewFragment> getViewFragments() {
        return _viewFragmentStack;
    }

    @Override
    public NavigationFragment getNavigationFragment() {
        return this;
    }

    @Override
    public NavigationBar getNavigationBar() {
        return _navigationBar;
    }

    /**
     * Requires a non-empty stack.
     */
    private void bindNavigationBar() {
        _navigationBar.bindNavigationItem(currentFragment().getNavigationItem());
    }

    public void pushViewFragment(ViewFragment viewFragment) {
        final ViewFragment fragment = viewFragment;

        // Requires the root to be stacked already, so there is always a fragment to leave.
        ViewFragment previousViewFragment = _viewFragmentStack.get(_viewFragmentStack.size() - 1);
        previousViewFragment.viewWillDisappear();

        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(_viewFragmentHolder.getId(), fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        // Runs the replace now so the new fragment's view exists when hideTabBar reads it below.
        fragmentManager.executePendingTransactions();

        _viewFragmentStack.add(fragment);
        bindNavigationBar();

        // After a push the stack holds at least two entries, so this hides the tab bar.
        if (_viewFragmentStack.size() == 1)
            hideTabBar(fragment, false);
        else
            hideTabBar(fragment, true);

        previousViewFragment.viewDidDisappear();

        // appearance callbacks run once the new view is in place
        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                fragment.viewWillAppear();
                fragment.viewDidAppear();
            }
        });
    }

    /**
     * Callers pop only while more than one fragment is stacked, so the root stays and
     * currentViewFragment is not null; popToRootViewFragment and the activity's back handling both
     * check this.
     */
    public void popViewFragment() {
        ViewFragment topViewFragment = currentFragment();

        _viewFragmentStack.remove(topViewFragment);

        ViewFragment currentViewFragment = currentFragment();
        topViewFragment.viewWillDisappear();
        currentViewFragment.viewWillAppear();

        // popBackStack is queued rather than run at once, so the removed fragment still has its
        // view when hideTabBar reads it.
        getChildFragmentManager().popBackStack();
        bindNavigationBar();

        // Back at the root, the tab bar fades in again.
        if (_viewFragmentStack.size() == 1)
            hideTabBar(topViewFragment, false);
        else
            hideTabBar(topViewFragment, true);

        topViewFragment.viewDidDisappear();
        currentViewFragment.viewDidAppear();
    }

    public void popToRootViewFragment() {
        while (_viewFragmentStack.size() > 1) {
            popViewFragment();
        }
    }

    /**
     * Fades the activity's tab_bar fully clear or fully opaque over 200 ms; the fragment's own
     * tab_bar_spacer, if it has one, shows only when the stack holds just the root.
     */
    private void hideTabBar(ViewFragment viewFragment, boolean hide) {
        View tabBar = getActivity().findViewById(R.id.tab_bar);
        tabBar.animate().setDuration(200).alpha(hide ? 0.0f : 1.0f);

        View spacerView = viewFragment.getView().findViewById(R.id.tab_bar_spacer);
        if (spacerView != null)
            spacerView.setVisibility(_viewFragmentStack.size() != 1 ? View.GONE : View.VISIBLE);
    }
}

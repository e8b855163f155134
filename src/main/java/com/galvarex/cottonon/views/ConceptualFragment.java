package com.galvarex.cottonon.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.galvarex.cottonon.R;
import com.galvarex.cottonon.TrackFragment;
import com.galvarex.cottonon.handy.Broadcast;
import com.galvarex.cottonon.handy.BroadcastCenter;
import com.galvarex.cottonon.model.ContainerView;
import com.galvarex.cottonon.model.Views;

/**
 * Shows one configured container view as a list of modules, looked up from the id-or-name stored
 * in its arguments.
 */
public class ConceptualFragment extends TrackFragment {

    private String _viewIdOrName;
    private ConceptualView _listView;

    /**
     * The argument may be either a view id or a view name; both lookups are tried when the
     * fragment appears.
     */
    public static Fragment newInstance(String viewIdOrName) {
        Fragment fragment = new ConceptualFragment();
        Bundle args = new Bundle();
        args.putString("viewIdOrName", viewIdOrName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void loadView() {
        setViewGroup((ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.conceptual_fragment, null));
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        _viewIdOrName = getArguments().getString("viewIdOrName");
        _listView = (ConceptualView) getView().findViewById(R.id.list_view);
        _listView.setNavigationFragment(getNavigationFragment());

        // Re-resolves the container when content is refreshed; the observer is removed in
        // viewDidUnload, so registration must stay paired with that call.
        BroadcastCenter.getInstance().addObserver(this, "ContentRefreshed", new BroadcastCenter.OnReceiveListener() {
            @Override
            public void onReceive(Broadcast broadcast) {
                refreshView();
            }
        });
    }

    @Override
    public void viewDidUnload() {
        BroadcastCenter.getInstance().removeObserver(this);
        super.viewDidUnload();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // The id lookup is tried first and the name is the fallback; if neither matches, the
        // list stays empty and shows its empty label.
        ContainerView containerView = Views.getViewByID(_viewIdOrName);
        if (containerView == null) {
            containerView = Views.getViewByName(_viewIdOrName);
        }

        if (containerView != null) {
            setTrackTitle(containerView.name);
            setTitle(getTrackTitle());

            _listView.setContainerView(containerView);
        }
    }

    /**
     * Same lookup as viewWillAppear without resetting the title; setContainerView ignores the call
     * if the same object comes back, and a view no longer configured leaves the list as it is.
     */
    private void refreshView() {
        ContainerView containerView = Views.getViewByID(_viewIdOrName);
        if (containerView == null) {
            containerView = Views.getViewByName(_viewIdOrName);
        }

        if (containerView != null) {
            _listView.setContainerView(containerView);
        }
    }
}

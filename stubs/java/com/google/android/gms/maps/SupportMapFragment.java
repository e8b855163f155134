// Stand-in for Google Play services maps (com.google.android.gms.maps.SupportMapFragment): a
// support-library Fragment whose view is the GoogleMap stand-in's plain view; getMap() gives the
// GoogleMap once that view exists (null before), as with the real fragment.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private static final String ARG_ZOOM_CONTROLS = "StandInMapZoomControls";
    private static final String ARG_COMPASS = "StandInMapCompass";

    private GoogleMap _map;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle arguments = new Bundle();
        if (options != null) {
            arguments.putBoolean(ARG_ZOOM_CONTROLS, options.getZoomControlsEnabled());
            arguments.putBoolean(ARG_COMPASS, options.getCompassEnabled());
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (_map == null) {
            GoogleMapOptions options = new GoogleMapOptions();
            Bundle arguments = getArguments();
            if (arguments != null) {
                options.zoomControlsEnabled(arguments.getBoolean(ARG_ZOOM_CONTROLS, true));
                options.compassEnabled(arguments.getBoolean(ARG_COMPASS, true));
            }
            _map = new GoogleMap(getActivity(), options);
        }
        StandInMapView view = new StandInMapView(getActivity());
        _map.attachView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (_map != null) {
            _map.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (_map != null) {
            _map.release();
        }
        super.onDestroy();
    }

    public final GoogleMap getMap() {
        return getView() != null ? _map : null;
    }
}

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
    private GoogleMap _map;

    /** The stand-in's map shows no controls, so the options change nothing. */
    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (_map == null) {
            _map = new GoogleMap(getActivity());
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

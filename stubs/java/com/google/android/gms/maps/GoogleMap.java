// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap). It draws no tiles:
// it keeps its markers and camera and shows the markers (tappable) on a plain view. While
// my-location is on, it hands the fixes of Android's LocationManager (GPS and network providers,
// through StandInLocationFeed) to its OnMyLocationChangeListener. Tapping a marker, or
// clickStandInMarker in a test, calls the OnMarkerClickListener; when that does not consume the tap
// the camera centres on the marker. Used on the main thread, like the real map.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.StandInLocationFeed;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> _markers = new ArrayList<Marker>();
    private final UiSettings _uiSettings = new UiSettings();
    private final StandInLocationFeed _locationFeed;
    private CameraPosition _cameraPosition = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private boolean _myLocationEnabled;
    private Location _myLocation;
    private OnMyLocationChangeListener _onMyLocationChangeListener;
    private OnMarkerClickListener _onMarkerClickListener;
    private StandInMapView _view;

    private final Runnable _redraw = new Runnable() {
        @Override
        public void run() {
            redraw();
        }
    };

    GoogleMap(Context context) {
        _locationFeed = new StandInLocationFeed(context, new StandInLocationFeed.Receiver() {
            @Override
            public void onFix(Location location) {
                myLocationChanged(location);
            }
        });
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, _redraw);
        _markers.add(marker);
        redraw();
        return marker;
    }

    public final void clear() {
        _markers.clear();
        redraw();
    }

    public final void moveCamera(CameraUpdate update) {
        _cameraPosition = update.applyTo(_cameraPosition);
        redraw();
    }

    /** The stand-in does not animate: the camera is where the update puts it at once. */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final CameraPosition getCameraPosition() {
        return _cameraPosition;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        _myLocationEnabled = enabled;
        if (enabled) {
            _locationFeed.start();
        }
        else {
            _locationFeed.stop();
        }
        redraw();
    }

    /** The last fix seen while my-location was on, or null. */
    public final Location getMyLocation() {
        return _myLocationEnabled ? _myLocation : null;
    }

    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        _onMyLocationChangeListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        _onMarkerClickListener = listener;
    }

    public final UiSettings getUiSettings() {
        return _uiSettings;
    }

    // ---- Stand-in controls (not part of the SDK) ----

    /** The markers on the map, in the order they were added. */
    public final List<Marker> getStandInMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(_markers));
    }

    /** Taps a marker of this map, as a user would; returns whether the listener consumed the tap. */
    public final boolean clickStandInMarker(Marker marker) {
        if (!_markers.contains(marker)) {
            throw new IllegalArgumentException("not a marker of this map: " + marker);
        }
        boolean consumed = _onMarkerClickListener != null && _onMarkerClickListener.onMarkerClick(marker);
        // Only centres the camera, unlike the SDK, whose default also opens the marker's info
        // window.
        if (!consumed) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
        return consumed;
    }

    // ---- Internals ----

    void attachView(StandInMapView view) {
        _view = view;
        view.setMap(this);
        redraw();
    }

    void detachView() {
        if (_view != null) {
            _view.setMap(null);
        }
        _view = null;
    }

    void release() {
        detachView();
        _locationFeed.stop();
    }

    private void myLocationChanged(Location location) {
        if (!_myLocationEnabled) {
            return;
        }
        _myLocation = location;
        redraw();
        if (_onMyLocationChangeListener != null) {
            _onMyLocationChangeListener.onMyLocationChange(location);
        }
    }

    private void redraw() {
        if (_view != null) {
            _view.redraw();
        }
    }
}

// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMapOptions): the
// options a SupportMapFragment starts its map with.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    private boolean _zoomControlsEnabled = true;
    private boolean _compassEnabled = true;

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        _zoomControlsEnabled = enabled;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        _compassEnabled = enabled;
        return this;
    }

    public boolean getZoomControlsEnabled() {
        return _zoomControlsEnabled;
    }

    public boolean getCompassEnabled() {
        return _compassEnabled;
    }
}

// Stand-in for Google Play services maps (com.google.android.gms.maps.UiSettings): which map
// controls are shown; the stand-in only keeps the switches.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean _myLocationButtonEnabled = true;
    private boolean _zoomControlsEnabled = true;
    private boolean _compassEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        _myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return _myLocationButtonEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        _zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return _zoomControlsEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        _compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return _compassEnabled;
    }
}

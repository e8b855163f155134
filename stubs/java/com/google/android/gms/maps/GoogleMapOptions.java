// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMapOptions): the
// options a SupportMapFragment starts its map with. The stand-in's map shows no controls, so the
// switches are taken and not kept.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }
}

// Stand-in for Google Play services maps (com.google.android.gms.maps.model.MarkerOptions): what a
// marker is made from (position, icon, snippet).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng _position;
    private BitmapDescriptor _icon;
    private String _snippet;

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    public LatLng getPosition() {
        return _position;
    }

    public BitmapDescriptor getIcon() {
        return _icon;
    }

    public String getSnippet() {
        return _snippet;
    }
}

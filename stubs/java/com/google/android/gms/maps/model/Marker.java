// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker): a marker on a
// GoogleMap stand-in, made by GoogleMap.addMarker; changing its icon redraws the map view.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng _position;
    private final String _snippet;
    private BitmapDescriptor _icon;
    private final Runnable _onChange;

    /** Made by the GoogleMap stand-in; onChange is told when the marker's look changes. */
    public Marker(MarkerOptions options, Runnable onChange) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        _position = options.getPosition();
        _snippet = options.getSnippet();
        _icon = options.getIcon();
        _onChange = onChange;
    }

    public LatLng getPosition() {
        return _position;
    }

    public String getSnippet() {
        return _snippet;
    }

    public BitmapDescriptor getIcon() {
        return _icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        _icon = icon;
        if (_onChange != null) {
            _onChange.run();
        }
    }
}

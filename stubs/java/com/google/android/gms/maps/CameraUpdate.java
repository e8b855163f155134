// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdate): a camera move,
// made by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final CameraPosition _position;
    private final LatLng _target;

    CameraUpdate(CameraPosition position, LatLng target) {
        _position = position;
        _target = target;
    }

    /** The camera after this update is applied to the current one. */
    CameraPosition applyTo(CameraPosition current) {
        if (_position != null) {
            return _position;
        }
        return new CameraPosition(_target, current.zoom, current.tilt, current.bearing);
    }
}

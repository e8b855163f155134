// Stand-in for Google Play services maps (com.google.android.gms.maps.model.CameraPosition): where
// the map camera looks (target, zoom, tilt, bearing), and its builder.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private LatLng _target;
        private float _zoom;
        private float _tilt;
        private float _bearing;

        public Builder target(LatLng target) {
            _target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            _zoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            _tilt = tilt;
            return this;
        }

        public Builder bearing(float bearing) {
            _bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(_target, _zoom, _tilt, _bearing);
        }
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }
}

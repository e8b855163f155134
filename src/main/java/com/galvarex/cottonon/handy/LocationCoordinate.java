package com.galvarex.cottonon.handy;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * A latitude and longitude in degrees.
 */
public class LocationCoordinate {
    public final double latitude;
    public final double longitude;

    public LocationCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** A null LatLng (no location known yet) is 0, 0. */
    public LocationCoordinate(LatLng latLng) {
        // 0, 0 is a real point, so distances from it are ordinary values.
        this(latLng != null ? latLng.latitude : 0, latLng != null ? latLng.longitude : 0);
    }

    /**
     * The distance to another coordinate in metres, measured on the WGS84 ellipsoid the same way
     * Location.distanceBetween does.
     */
    public double distanceFrom(LocationCoordinate other) {
        // A one-element array asks only for the distance, which goes in results[0]; the bearings
        // aren't requested.
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results);
        return results[0];
    }
}

// Stand-in for Google Play services location (com.google.android.gms.location.LocationRequest): the
// priority and intervals asked of a LocationClient. The stand-in hands on every GPS and network fix
// whatever the priority, as soon as it comes.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;

    private int _priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long _interval = 3600000L;
    private long _fastestInterval = 600000L;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        if (priority != PRIORITY_HIGH_ACCURACY && priority != PRIORITY_BALANCED_POWER_ACCURACY && priority != PRIORITY_LOW_POWER) {
            throw new IllegalArgumentException("invalid quality: " + priority);
        }
        _priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        _interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        _fastestInterval = millis;
        return this;
    }

    public int getPriority() {
        return _priority;
    }

    public long getInterval() {
        return _interval;
    }

    public long getFastestInterval() {
        return _fastestInterval;
    }

    @Override
    public String toString() {
        return "LocationRequest{priority=" + _priority + ", interval=" + _interval + ", fastest=" + _fastestInterval + "}";
    }
}

// Stands in for the Vuforia SDK (a device: camera and tracker). Plain replacement, only the members
// the app calls.
package com.qualcomm.vuforia;

/** A target of a data set. */
public final class Trackable {
    private final String _name;

    Trackable(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }
}

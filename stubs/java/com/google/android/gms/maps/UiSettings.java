// Stand-in for Google Play services maps (com.google.android.gms.maps.UiSettings): which map
// controls are shown; the stand-in's map shows none, so the switch is taken and not kept.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}

// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptor): a
// marker image; the stand-in keeps the bitmap itself.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap _bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        _bitmap = bitmap;
    }

    /** Stand-in accessor: the marker image. */
    public Bitmap getBitmap() {
        return _bitmap;
    }
}

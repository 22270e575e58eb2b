// Stand-in for Google Play services Maps (not served by any registry here): a camera move to bounds (the padding
// is not kept: nothing is drawn).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLngBounds bounds;

    CameraUpdate(LatLngBounds bounds) {
        this.bounds = bounds;
    }
}

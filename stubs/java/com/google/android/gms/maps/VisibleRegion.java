// Stand-in for the Google Maps SDK for Android, used so the app can run under Robolectric.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * The part of the earth the map shows; the app reads it as the field f.
 */
public final class VisibleRegion {
    public final LatLngBounds f;

    VisibleRegion(LatLngBounds bounds) {
        this.f = bounds;
    }
}

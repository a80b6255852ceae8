// Stand-in for the Google Maps SDK for Android, used so the app can run under Robolectric.
package com.google.android.gms.maps.model;

/**
 * The part of the earth the map shows.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    /**
     * Holds only the bounds. The Maps SDK's also holds the four corner points.
     */
    public VisibleRegion(LatLngBounds bounds) {
        this.latLngBounds = bounds;
    }
}

// Stand-in for the Google Maps SDK for Android, used so the app can run under Robolectric.
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle. The corners are read both by their full names and by short
 * names (b for the southwest corner, c for the northeast corner).
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;
    public final LatLng b;
    public final LatLng c;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
        this.b = southwest;
        this.c = northeast;
    }

    public boolean contains(LatLng point) {
        boolean inLatitude = point.latitude >= southwest.latitude && point.latitude <= northeast.latitude;
        boolean inLongitude;
        if (southwest.longitude <= northeast.longitude) {
            inLongitude = point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
        } else {
            // The box crosses the 180th meridian
            inLongitude = point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
        }
        return inLatitude && inLongitude;
    }
}

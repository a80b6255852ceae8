// Stand-in for the Google Maps SDK for Android, used so the app can run under Robolectric.
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * No check here, unlike the Maps SDK, which throws when south lies above north.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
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

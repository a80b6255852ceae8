// Stand-in for the Google Maps SDK for Android, used so the app can run under Robolectric.
package com.google.android.gms.maps.model;

/**
 * A point on the earth in degrees. The app reads each value both by its full name and by a short
 * name (b for the latitude, c for the longitude); both hold the same value.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;
    public final double b;
    public final double c;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.b = latitude;
        this.c = longitude;
    }
}

// Stand-in for the Google Maps SDK for Android, used so the app can run under Robolectric.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * A marker on the map. The app calls b() for its snippet, c() for its title, d() to remove it
 * from the map and e() to show its info window; the last two are passed on to the map that made
 * the marker.
 */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final Consumer<Marker> onRemove;
    private final Consumer<Marker> onShowInfoWindow;

    public Marker(MarkerOptions options, Consumer<Marker> onRemove, Consumer<Marker> onShowInfoWindow) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.onRemove = onRemove;
        this.onShowInfoWindow = onShowInfoWindow;
    }

    public LatLng getPosition() {
        return position;
    }

    public String b() {
        return snippet;
    }

    public String c() {
        return title;
    }

    public void d() {
        onRemove.accept(this);
    }

    public void e() {
        onShowInfoWindow.accept(this);
    }
}

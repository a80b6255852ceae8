// Stand-in for the Google Maps SDK for Android, used so the app can run under Robolectric.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Maps the map view's pixels to the earth for one camera position and view size, in Web
 * Mercator with 256 px tiles (the whole world is 256 * 2^zoom pixels wide and high).
 */
public final class Projection {
    private static final int TILE_SIZE = 256;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** The region the view shows: its bottom-left and top-right corners. */
    public VisibleRegion getVisibleRegion() {
        // The world here is 256 px wide at zoom 0. The Maps SDK counts 256 dp, so on a screen
        // denser than mdpi this shows more.
        double worldSize = TILE_SIZE * Math.pow(2.0, camera.zoom);

        // The camera target in world pixels, x from 180W eastwards, y from the top down
        double centerX = (camera.target.longitude + 180.0) / 360.0 * worldSize;
        double sinLat = Math.sin(Math.toRadians(camera.target.latitude));
        double centerY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;

        double west = -180.0;
        double east = 180.0;
        if (width < worldSize) {
            west = wrapLongitude(toLongitude(centerX - width / 2.0, worldSize));
            east = wrapLongitude(toLongitude(centerX + width / 2.0, worldSize));
        }
        double south = toLatitude(centerY + height / 2.0, worldSize);
        double north = toLatitude(centerY - height / 2.0, worldSize);

        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    private static double toLongitude(double x, double worldSize) {
        return x / worldSize * 360.0 - 180.0;
    }

    private static double toLatitude(double y, double worldSize) {
        // Beyond the top or bottom edge of the world there is no more map
        double clamped = Math.max(0, Math.min(worldSize, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clamped / worldSize))));
    }

    private static double wrapLongitude(double longitude) {
        return longitude - 360.0 * Math.floor((longitude + 180.0) / 360.0);
    }
}

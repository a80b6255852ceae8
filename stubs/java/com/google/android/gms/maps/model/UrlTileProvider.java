// Stand-in for the Google Maps SDK for Android, used so the app can run under Robolectric.
package com.google.android.gms.maps.model;

import java.net.URL;

/**
 * A source of map tiles of the given size in pixels, each fetched from the URL that
 * getTileUrl gives (null for no tile).
 */
public abstract class UrlTileProvider {
    private final int width;
    private final int height;

    /**
     * Nothing here fetches the tile URL. The Maps SDK's getTile downloads each tile from it.
     */
    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}

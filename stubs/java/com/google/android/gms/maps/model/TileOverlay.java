// Stand-in for the Google Maps SDK for Android, used so the app can run under Robolectric.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * A layer of tiles drawn over the map. Removing it is passed on to the map that made it.
 */
public final class TileOverlay {
    private final UrlTileProvider tileProvider;
    private final Consumer<TileOverlay> onRemove;
    private float zIndex;

    public TileOverlay(TileOverlayOptions options, Consumer<TileOverlay> onRemove) {
        this.tileProvider = options.tileProvider;
        this.onRemove = onRemove;
    }

    public void remove() {
        onRemove.accept(this);
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /** For tests: the provider the overlay draws its tiles from. */
    public UrlTileProvider getTileProvider() {
        return tileProvider;
    }
}

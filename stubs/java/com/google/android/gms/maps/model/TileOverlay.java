// Stand-in for the Google Maps SDK for Android, used so the app can run under Robolectric.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * A layer of tiles drawn over the map. The app calls a() to remove it from the map that made it
 * and b(float) to set its z-index.
 */
public final class TileOverlay {
    private final UrlTileProvider tileProvider;
    private final Consumer<TileOverlay> onRemove;
    private float zIndex;

    public TileOverlay(TileOverlayOptions options, Consumer<TileOverlay> onRemove) {
        this.tileProvider = options.tileProvider;
        this.onRemove = onRemove;
    }

    public void a() {
        onRemove.accept(this);
    }

    public void b(float zIndex) {
        this.zIndex = zIndex;
    }

    /** For tests: the provider the overlay draws its tiles from. */
    public UrlTileProvider getTileProvider() {
        return tileProvider;
    }
}

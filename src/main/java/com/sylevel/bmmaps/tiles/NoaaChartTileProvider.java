/*
 * Supplies NOAA nautical chart tile URLs for zoom levels 4 to 19. It requests only tiles that
 * touch a fixed coverage box, and returns null for every other tile.
 */
package com.sylevel.bmmaps.tiles;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.sylevel.bmmaps.util.GeoMath;

import java.net.URL;
import java.util.Locale;

public class NoaaChartTileProvider extends UrlTileProvider {

    /**
     * Coverage box running from 20 to 70 degrees latitude and from -170 to -60 degrees longitude.
     */
    private static final LatLngBounds coverage = new LatLngBounds(new LatLng(20.0, -170.0), new LatLng(70.0, -60.0));
            
    public NoaaChartTileProvider(int width, int height) {
        super(width, height);
    }

    @Override
    public URL getTileUrl(int oX, int oY, int zoom) {

        URL result = null;

        // tiles only Zoom 4 to 19
        if (zoom > 19 || zoom < 4) {
            return null;
        }

        try {
            // only request tiles that touch the chart coverage area
            LatLngBounds area = GeoMath.tileBounds(oX, oY, zoom);
            // Only two corners are tested: a tile counts as covered if its southwest or its
            // northeast corner lies inside the box. The URL path then takes zoom, row and column
            // in that order.
            if ( coverage.contains(area.southwest) || coverage.contains(area.northeast) )
                result = new URL(String.format(Locale.US, "https://tileservice.charts.noaa.gov/tiles/wmts/50000_1/GoogleMapsCompatible/%1$d/%3$d/%2$d.png", zoom, oX, oY));
        } catch (Throwable e) {
            // Any error produces no tile and is not logged.
            result = null;
        }

        return result;
    }
}

/*
 * Supplies map tile URLs from a USGS basemap WMTS service for zoom levels 3 to 16. A null return
 * tells the map that no tile exists, both outside that range and when the URL cannot be built.
 */
package com.sylevel.bmmaps.tiles;

import com.google.android.gms.maps.model.UrlTileProvider;
import com.sylevel.bmmaps.classes.Logger;

import java.net.URL;
import java.util.Locale;

public class NationalMapTileProvider extends UrlTileProvider {

    public NationalMapTileProvider(int width, int height) {
        super(width, height);
    }

    @Override
    public URL getTileUrl(int oX, int oY, int zoom) {

        URL result = null;

        // tiles only Zoom 3 to 16
        if (zoom > 16 || zoom < 3) {
            return null;
        }

        // The path takes zoom, then row, then column. For zoom 5, x 8 and y 12 it ends in
        // /5/12/8.jpg.
        try {
            // generate ArcGIS coordinates
            result = new URL(String.format(Locale.US, "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/WMTS/tile/1.0.0/USGSTopo/default/GoogleMapsCompatible/%1$d/%3$d/%2$d.jpg", zoom, oX, oY));
        } catch (Throwable e) {
            // Any failure to build the URL is logged, and null is returned so the tile is simply
            // left blank.
            Logger.errorWithCause("USGSTopoTileProvider", "getTileUrl", "Error generating Url:", e);
            result = null;
        }

        return result;
    }
}

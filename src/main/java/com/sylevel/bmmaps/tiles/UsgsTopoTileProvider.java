/*
 * Supplies tile URLs from the ArcGIS USA topographic map service for zoom levels 9 to 15. It
 * returns null outside that range, and also when the URL cannot be built.
 */
package com.sylevel.bmmaps.tiles;

import com.google.android.gms.maps.model.UrlTileProvider;
import com.sylevel.bmmaps.classes.Logger;

import java.net.URL;
import java.util.Locale;

public class UsgsTopoTileProvider extends UrlTileProvider {

    public UsgsTopoTileProvider(int width, int height) {
        super(width, height);
    }

    @Override
    public URL getTileUrl(int oX, int oY, int zoom) {

        URL result = null;

        // tiles only Zoom 9 to 15
        if (zoom > 15 || zoom < 9) {
            return null;
        }

        // The path takes zoom, then row, then column. For zoom 12, x 700 and y 1600 it ends in
        // /12/1600/700.jpg.
        try {
            // generate ArcGIS coordinates
            result = new URL(String.format(Locale.US,
                    "https://services.arcgisonline.com/arcgis/rest/services/USA_Topo_Maps/MapServer/WMTS/tile/1.0.0/USA_Topo_Maps/default/GoogleMapsCompatible/%1$d/%3$d/%2$d.jpg", zoom, oX, oY));
        } catch (Throwable e) {
            // The failure is logged, and null leaves that tile blank.
            Logger.errorWithCause("USGSTopoTileProvider", "getTileUrl", "Error generating Url:", e);
            result = null;
        }

        return result;
    }
}

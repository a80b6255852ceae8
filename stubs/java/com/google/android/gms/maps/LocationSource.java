// Stand-in for the Google Maps SDK for Android, used so the app can run under Robolectric.
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Supplies the locations the map's my-location layer shows. The map activates the source when
 * the layer is turned on and deactivates it when the layer is turned off.
 */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}

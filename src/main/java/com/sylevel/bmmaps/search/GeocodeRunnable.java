/*
 * Geocodes a free-text query off the UI thread with the Android Geocoder, asking for at most one
 * match. The match's coordinates go to the callback with null data. Four cases become onError with
 * a message: no geocoder service, an IOException, an empty result, or an address without
 * coordinates. When debug logging is on, every field of the matched address is logged first.
 */
package com.sylevel.bmmaps.search;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.sylevel.bmmaps.MainActivity;
import com.sylevel.bmmaps.classes.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocodeRunnable implements Runnable {
    
    private MainActivity activity;
    private String query;
    private SearchCallback callback;
    
    /**
     * The context must be a MainActivity, or the cast throws; the query is kept exactly as typed.
     */
    GeocodeRunnable(Context parent, String input, SearchCallback callback) {
        this.activity = (MainActivity)parent;
        this.query = input;
        this.callback = callback;
    }
    
    @Override
    public void run() {
        
        Logger.enter("RunnableGeoLocation", "run()");
        
        // Locale.US fixes the locale used for the geocoder's requests and results.
        Geocoder geo = new Geocoder(activity, Locale.US);
        
        // Perform the geocoding only if a geocoder service is present.
        if (Geocoder.isPresent()) {
            
            // This actually performs the geocode request.  List result should have a
            // single entry if the geocode is successful and it found something.
            List<Address> result = null;
            
            try {
                // The second argument caps the result list at one entry. An IOException leaves
                // result null, which is then reported as "No results found.".
                result = geo.getFromLocationName(query, 1);
            }
            catch (IOException e) {
                // Do nothing here, the error callback will handle it.
            }

            // A null list and an empty list are handled alike, with the same error message.
            if ( (result == null) || (result.size() < 1) ) {
                if (callback != null) {
                    callback.onError("No results found.", null);
                }
            }
            else {
                Address address = result.get(0);
                // An address may lack either coordinate; that case is reported the same way as
                // finding nothing.
                if (address.hasLatitude() && address.hasLongitude()) {
                    final double latitude = address.getLatitude();
                    final double longitude = address.getLongitude();
                    
                    // The check skips building all of these strings when debug logging is off.
                    if (Logger.debugEnabled) {
                        Logger.debug("RunnableGeoLocation", "run()", "- Admin Area: " + address.getAdminArea());
                        Logger.debug("RunnableGeoLocation", "run()", "- Country Code: " + address.getCountryCode());
                        Logger.debug("RunnableGeoLocation", "run()", "- Country Name: " + address.getCountryName());
                        
                        Logger.debug("RunnableGeoLocation", "run()", "- Feature Name: " + address.getFeatureName());
                        Logger.debug("RunnableGeoLocation", "run()", "- Locale: " + address.getLocale());
                        Logger.debug("RunnableGeoLocation", "run()", "- Locality: " + address.getLocality());
                        Logger.debug("RunnableGeoLocation", "run()", "- Phone: " + address.getPhone());
                        Logger.debug("RunnableGeoLocation", "run()", "- Postal Code: " + address.getPostalCode());
                        
                        Logger.debug("RunnableGeoLocation", "run()", "- Premesis: " + address.getPremises());
                        Logger.debug("RunnableGeoLocation", "run()", "- SubAdmin Area: " + address.getSubAdminArea());
                        Logger.debug("RunnableGeoLocation", "run()", "- Sub Thoroughfare: " + address.getSubThoroughfare());
                        Logger.debug("RunnableGeoLocation", "run()", "- Thoroughfare: " + address.getThoroughfare());
                        Logger.debug("RunnableGeoLocation", "run()", "- Url: " + address.getUrl());
                        
                        // The maximum index is inclusive, hence the <= in the loop; it is -1 when
                        // the address has no lines, so the loop body never runs.
                        int idx = address.getMaxAddressLineIndex();
                        for (int i = 0; i <= idx; i++) {
                            Logger.debug("RunnableGeoLocation", "run()", "- Addr Line " + i + ": " + address.getAddressLine(i));
                        }
                    }
                    
                    LatLng location = new LatLng(latitude, longitude);
                    
                    if (callback != null) {
                        // The geocoder path sends no payload, so the callback receives only the
                        // location.
                        callback.onSuccess(location, null);
                    }
                }
                else if (callback != null) {
                    callback.onError("No results found.", null);
                }
            }
        }
        else if (callback != null) {
            callback.onError("No Geolocation service found.", null);
        }

        Logger.exit("RunnableGeoLocation", "run()");
    }
}

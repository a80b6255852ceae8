/*
 * Receives geocode outcomes on the search thread and hands the UI work to the dialog's view with
 * post. On success the map is re-centred on the location at zoom 17 and the dialog is closed. On
 * error a toast is shown, the Search button is re-enabled and the progress bar is hidden.
 */
package com.sylevel.bmmaps.search;

import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.sylevel.bmmaps.MainActivity;
import com.sylevel.bmmaps.R;
import com.sylevel.bmmaps.fragments.MapViewFragment;

import java.util.Objects;

public class GeocodeSearchCallback implements SearchCallback {
    
    private SearchDialog dialog;
    
    GeocodeSearchCallback(SearchDialog parent) {
        dialog = parent;
    }
    
    /**
     * Runs on the UI thread through post, undoing the disabled button and visible progress bar
     * left by the search.
     */
    private void showError(MainActivity activity, String error) {
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        Objects.requireNonNull(dialog.getView()).findViewById(R.id.mapview_search_search).setEnabled(true);
        dialog.getView().findViewById(R.id.mapview_search_progress).setVisibility(View.GONE);
    }
    
    @Override
    public void onSuccess(LatLng location, Object data) {
        
        // A null location skips the map move but still reaches closeAfterSearch. Any Throwable
        // raised while getting the fragment or posting is swallowed.
        if (location != null) {
            final MainActivity activity = (MainActivity)dialog.getActivity();
            if (activity != null) {
                try {
                    final MapViewFragment mapFragment = activity.getMapViewFragment();
                    Objects.requireNonNull(dialog.getView()).post(() -> mapFragment.setMapCenter(location, 17));
                }
                catch (Throwable ignored) {
                }
            }
        }
        dialog.closeAfterSearch();
    }

    @Override
    public void onError(String error, Throwable e) {
        // When the dialog is no longer attached to an activity, the error is dropped without any
        // message.
        final MainActivity activity = (MainActivity)dialog.getActivity();
        if (activity != null) {
            Objects.requireNonNull(dialog.getView()).post(() -> showError(activity, error));
        }

    }
}

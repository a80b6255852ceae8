package com.sylevel.bmmaps.search;

import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.sylevel.bmmaps.MainActivity;
import com.sylevel.bmmaps.R;
import com.sylevel.bmmaps.classes.Logger;
import com.sylevel.bmmaps.classes.Station;
import com.sylevel.bmmaps.fragments.MapViewFragment;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Handles the result of a PID lookup; runs on the search thread, so UI work is posted to the
 * dialog's view.
 */
public class DatasheetSearchCallback implements SearchCallback {

	private SearchDialog dialog;
	
	DatasheetSearchCallback(SearchDialog parent) {
		dialog = parent;
	}
	
	/**
	 * Must run on the UI thread; re-enables Search and hides the progress bar that performSearch
	 * set.
	 */
	private void showError(MainActivity activity, String error) {
		Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
		dialog.getView().findViewById(R.id.mapview_search_search).setEnabled(true);
		dialog.getView().findViewById(R.id.mapview_search_progress).setVisibility(View.GONE);
	}
	
	@Override
	public void onSuccess(LatLng location, Object data) {

		if (data != null) {
			
			try {
				final Station station = (Station)data;
				final MainActivity activity = (MainActivity)dialog.getActivity();
				final MapViewFragment mapFragment = activity.getMapViewFragment();
				
				// Keeps the stations already known by name, adds the found one and redraws markers
				// before centering on it.
				Objects.requireNonNull(dialog.getView()).post(() -> {
					final ArrayList<Station> stations = new ArrayList<>(activity.stationsByName.values());
					stations.add(station);
					mapFragment.AddMarkersToMap(stations, 1);
					mapFragment.centerOnStation(station.code, true);
					Toast.makeText(activity, "Found " + station.code + " (" + station.description + ")", Toast.LENGTH_SHORT).show();
				});
				
				// Dismissal is requested after the UI work has been posted.
				dialog.closeAfterSearch();
			}
			catch (Throwable e) {
				Logger.errorWithCause("MapSearchDatasheetCallback", "onSuccess()", "Error finding main activity.", e);
			}
		}
		else {
			// A null station reaches here on the search thread, so it is shown as an error is.
			onError("PID not found.", null);
		}
	}

	@Override
	public void onError(String error, Throwable e) {
		
		MainActivity activity = (MainActivity)dialog.getActivity();

		try {
			// If the dialog's view is already gone, the error is dropped silently.
			Objects.requireNonNull(dialog.getView()).post(() -> showError(activity, error));
		}
		catch (Throwable ignored) {}
	}
}

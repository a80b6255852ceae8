package com.sylevel.bmmaps.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sylevel.bmmaps.MainActivity;
import com.sylevel.bmmaps.R;
import com.sylevel.bmmaps.AppSettings;
import com.sylevel.bmmaps.classes.Logger;
import com.sylevel.bmmaps.classes.Orientation;
import com.sylevel.bmmaps.classes.SourceType;
import com.sylevel.bmmaps.classes.MarkType;
import com.sylevel.bmmaps.classes.Station;
import com.sylevel.bmmaps.api.StationLineParser;
import com.sylevel.bmmaps.search.SearchDialog;
import com.sylevel.bmmaps.util.GeoMath;
import com.sylevel.bmmaps.util.MapSettings;
import com.sylevel.bmmaps.util.MarkerIconCache;
import com.sylevel.bmmaps.help.HelpDialog;
import com.sylevel.bmmaps.tiles.NationalMapTileProvider;
import com.sylevel.bmmaps.tiles.NoaaChartTileProvider;
import com.sylevel.bmmaps.tiles.UsgsTopoTileProvider;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapViewFragment extends Fragment {

	//Execution Control Vars
	final String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	//Global Objects
	private View rootView;				// The View for the fragment that we may need to hang on to
	private int activeRequests;			// The number of requests that have been launched and not finished yet
	private boolean zoomWarningShown = false;		// A flag that controls whether the "Zoom in" message is shown
	private TileOverlay tileOverlay;		// Footprint for an offline tile source that we may install
	private GoogleMap map;			// The Google Map element
	private LayoutInflater layoutInflater;		// A Layout Inflater handy for rendering map infobox ballons
	private LocationFollower locationFollower;
	private AppSettings.MapType mapType;

	private AsyncHttpClient httpClient;			// The HTTP Client object if any is running
	private ArrayList<Marker> foundMarkers;		// Found stations marker handles
	private ArrayList<Marker> offlineMarkers;	// Offline stations marker handles



	//Event Listeners and Handlers
	private final View.OnLongClickListener followLongClick = view -> toggleAutoFollow(view);


	private final View.OnClickListener followClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Get our manager (go to the options and reset!)
				LocationManager locMgr = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
				Criteria locCrit = new Criteria();
				String strMyBestProvider = locMgr.getBestProvider(locCrit, true);

				// Either permission is enough; when both are missing the click does nothing,
				// without telling the user.
				if(
						(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED) &&
							(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
									!= PackageManager.PERMISSION_GRANTED)
				){
					return;
				}
				// The last known fix is read, not a fresh one, so it can be stale or null before
				// any provider has reported.
				Location loc = locMgr.getLastKnownLocation(strMyBestProvider);
				if(loc != null){
					map.animateCamera(
							CameraUpdateFactory.newLatLngZoom(
									new LatLng(loc.getLatitude(), loc.getLongitude()),
									15
							),
							450,
							null
					);
				}
				else
				{
					Toast.makeText(
							getActivity(),
							"No location known yet!",
							Toast.LENGTH_LONG
					).show();
				}
			} catch (Throwable t) {
				Logger.errorWithCause("MapViewFragment", "btnFollow_OnClick:onClick()", "Error trying to center on position!", t);
			}
		}
	};


	private final View.OnClickListener refreshClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Logger.enter("MapViewFragment", "btnRefresh_OnClick.onClick()");

			//Short click only refreshes if auto-refresh is disabled
			if( !MapSettings.isAutoRefreshStations(getActivity()) ) {
				Logger.verbose("MapViewFragment", "btnRefresh_OnClick.onClick()", "Manual refresh of stations.");
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				//Force a rescan now
				findMap();
				if (map != null) {
					CameraPosition camPos = map.getCameraPosition();
					if (camPos != null) {
						float currentZoom = camPos.zoom;

						//Only do it at close-enough zoom levels
						if(currentZoom >= 11.0f) {
							Logger.verbose("MapViewFragment", "btnRefresh_OnClick.onClick()", "Refreshing map. Zoom is " + currentZoom + ".");
							refreshStations();
						} else {
							Logger.verbose("MapViewFragment", "btnRefresh_OnClick.onClick()", "Not refreshing. Zoom is " + currentZoom + "- too far out.");

							//If we haven't already done this, show zoom-in message
							if (!zoomWarningShown) {
								Toast.makeText(getActivity(), R.string.mapview_Refresh_ZoomOut, Toast.LENGTH_LONG).show();
								// The flag keeps the zoom-in toast to once until a camera move at
								// a usable zoom clears it again.
								zoomWarningShown = true;
							}
						}
					}
				} else {
					Logger.verbose("MapViewFragment", "btnRefresh_OnClick.onClick()", "No map to start manual refresh on.");
				}
			}
			else {
				Logger.verbose("MapViewFragment", "btnRefresh_OnClick.onClick()", "No manual refresh, auto is enabled.");
			}
			Logger.exit("MapViewFragment", "btnRefresh_OnClick.onClick()");
		}
	};




	private final View.OnLongClickListener refreshLongClick = view -> onRefreshLongClick(view);

	private final View.OnClickListener mapTypeClick = view -> showMapTypeMenu(view);

	private final GoogleMap.OnInfoWindowClickListener infoWindowClick =
			marker -> onInfoWindowClick(marker);

	private final GoogleMap.InfoWindowAdapter infoWindowAdapter =
			new GoogleMap.InfoWindowAdapter() {
				@Override
				public View getInfoWindow(Marker headerMarker) {
					return null;
				}

				@Override
				@SuppressWarnings("ConstantConditions")
				public View getInfoContents(Marker detailsMarker) {
					Logger.enter("MapViewFragment", "infoWindowAdapter.getInfoContents()");
					View returned = null;

					if (layoutInflater != null) {
						//Get the layout, build the datasource
						returned = layoutInflater.inflate(R.layout.view_mapballoon, null);
						String pnlDetailsArr[] = detailsMarker.getSnippet().split("\\|\\|");

						//Fill our fields
						TextView mapballoon_pid = returned.findViewById(R.id.mapballoon_pid);
						if (mapballoon_pid != null) {
							mapballoon_pid.setText(detailsMarker.getTitle());
						}

						TextView mapballoon_description = returned.findViewById(R.id.mapballoon_description);
						if (mapballoon_description != null) {
							mapballoon_description.setText(pnlDetailsArr[0]);
						}

						TextView mapballoon_lastrecv = returned.findViewById(R.id.mapballoon_lastrecv);
						if (mapballoon_lastrecv != null) {
							mapballoon_lastrecv.setText(String.format("Last Recv: %s", pnlDetailsArr[1]));
						}

						ImageView mapballoon_icon = returned.findViewById(R.id.mapballoon_icon);
						if (mapballoon_icon != null) {
							MarkType mtType = MarkType.fromString(pnlDetailsArr[2]);
							if (mtType == MarkType.Intersection) {
								mapballoon_icon.setImageResource(R.drawable.type_int);
							} else if (mtType == MarkType.SurveyMark) {
								mapballoon_icon.setImageResource(R.drawable.type_bm);
							}
							//TODO: Get icons for other mark types
						}
					}
					Logger.exit("MapViewFragment", "infoWindowAdapter.getInfoContents()");
					return returned;
				}
			};



	//Local Classes
	private class LocationFollower implements LocationSource, LocationListener {
		private LocationSource.OnLocationChangedListener listener;
		private String provider;
		private Float zoom = null;
		private final Criteria criteria = new Criteria();
		private final LocationManager locationManager =
				(LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

		/**
		 * Bearing is required and cost is allowed, so getBestProvider favours a GPS-style
		 * provider.
		 */
		private LocationFollower() {
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setPowerRequirement(Criteria.POWER_HIGH);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(true);
			criteria.setSpeedRequired(false);
			criteria.setCostAllowed(true);
			criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
		}

		/**
		 * This must run before the follower is set as the map's location source; otherwise
		 * provider stays null and activate shows the GPS error.
		 */
		private void updateBestProvider() {
			provider = locationManager.getBestProvider(criteria, true);
		}

		public void setZoom(float zoom){
			this.zoom = zoom;
		}

		@Override
		public void onLocationChanged(Location location) {
			if(listener != null) {
				listener.onLocationChanged(location);
			}
			//Follow along?
			if (getActivity() != null && map != null && MapSettings.isLocationFollow(getActivity())) {
				// With no zoom recorded by a camera move, following uses zoom 15.
				float zoompref = zoom == null ? 15 : zoom;
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoompref), 450, null);
			}
			else {
				// Clearing the zoom when not following means that the next time following turns
				// on, it starts again at the default zoom of 15.
				zoom = null;
			}
		}

		@Override
		public void deactivate(){
			locationManager.removeUpdates(this);
			listener = null;
		}

		@Override
		public void activate(LocationSource.OnLocationChangedListener listener) {
			this.listener = listener;
			if(provider != null){
				// Updates are refused only when both fine and coarse permission are missing;
				// either one is enough.
				if(
						(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED) &&
								(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
									!= PackageManager.PERMISSION_GRANTED)
				){
					Toast.makeText(getActivity(), "Permission not granted for location.", Toast.LENGTH_LONG).show();
					return;
				}
				// Updates are asked for at most every 500 ms and every 0.5 m of movement.
				locationManager.requestLocationUpdates(provider, 500, .5f, this);
			} else{
				Toast.makeText(getActivity(), "Could not access GPS Service.", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			//Don't care here
		}

		@Override
		public void onProviderEnabled(String provider) {
			//Don't care here
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			//Don't care here
		}
	}

	/**
	 * A Response handler for http queries going to the station repository
	 */
	private final AsyncHttpResponseHandler stationCallback = new AsyncHttpResponseHandler() {



		public void onCancel() {
			Logger.enter("MapViewFragment", "onStationRetrieve.onCancel()");
			super.onCancel();
			// onCancel and onFinish can both run for one request, so the count can go below zero;
			// it is clamped back to 0 before the spinner is hidden.
			activeRequests--;
			Logger.debug("MapViewFragment", "onStationRetrieve.onCancel()", "# still running: " + activeRequests);

			//Don't bother if not connected to an activity
			if(!isDetached() && getActivity() != null) {
				if (activeRequests < 1) {
					// Clamping keeps the next onStart from counting up from a negative value.
					activeRequests = 0;

					//Hide the progress indicator (animation) now
					rootView.findViewById(R.id.prgRefresh).setVisibility(View.INVISIBLE);
				}
			}
			else{
				Logger.debug("MapViewFragment", "onStationRetrieve.onCancel()", "Not attached to activity, skipping.");
			}

			Logger.exit("MapViewFragment", "onStationRetrieve.onCancel()");
		}

		public void onFailure(
				int statusCode,
				cz.msebera.android.httpclient.Header[] headers,
				byte[] responseBody,
				Throwable error
		)
		{
			Logger.enter("MapViewFragment", "onStationRetrieve.onFailure()");

			//Tell the user we had a problem
			Logger.errorWithCause("MapViewFragment", "onStationRetrieve.onFailure()", "Client returned error.", error);

			//Don't posture if not connected to an activity
			if(!isDetached() && getActivity() != null) {
				Toast.makeText(getActivity(), R.string.mapview_error_ConnectingToServer, Toast.LENGTH_SHORT).show();

				//Update the UI
				ImageView imgRo = rootView.findViewById(R.id.imgRefreshLogo);
				if (imgRo != null) {
					imgRo.setImageResource(R.drawable.disk_error);
				}
			}
			else{
				Logger.debug("MapViewFragment", "onStationRetrieve.onFailure()", "Not attached to activity, skipping.");
			}

			Logger.exit("MapViewFragment", "onStationRetrieve.onFailure()");
		}

		public void onFinish(){
			Logger.enter("MapViewFragment", "onStationRetrieve.onFinish()");
			super.onFinish();
			// Every request that finishes decrements here, paired with the increment in onStart.
			activeRequests--;
			Logger.verbose("MapViewFragment", "onStationRetrieve.onFinish()", "# still running: " + activeRequests);

			//Don't bother if not connected to an activity
			if(!isDetached() && getActivity() != null) {
				//Only hide this icon if there are no other handlers working
				if (activeRequests < 1) {
					activeRequests = 0;

					//Hide the progress indicator (animation) now
					rootView.findViewById(R.id.prgRefresh).setVisibility(View.INVISIBLE);
				}
			}
			else{
				Logger.debug("MapViewFragment", "onStationRetrieve.onFinish()", "Not attached to activity, skipping.");
			}

			// A null client lets the camera-idle path (sourceCode 2) start a new query on the next
			// idle.
			httpClient = null;
			Logger.exit("MapViewFragment", "onStationRetrieve.onFinish()");
		}

		/**
		 * Override of the onProgress method that will periodically notify us as we scrape data
		 *
		 * @param progress The current value of progress in respect to the next value
		 * @param total How far we have to go before we're at 100%
		 */
		public void onProgress(long progress, long total){
			Logger.enter("MapViewFragment", "onStationRetrieve.onProgress()");
			super.onProgress(progress, total);

			//Verbose message
			Logger.debug("MapViewFragment", "onStationRetrieve.onProgress()", "# running: " + activeRequests);
			Logger.debug("MapViewFragment", "onStationRetrieve.onProgress()", ((float)progress/(float)total)*100 + "% - " + progress + "/" + total );

			Logger.exit("MapViewFragment", "onStationRetrieve.onProgress()");
		}

		public void onStart(){
			Logger.enter("MapViewFragment", "onStationRetrieve.onStart()");

			Logger.debug("MapViewFragment", "onStationRetrieve.onStart()", "Station Refresh client started.");

			//Get the progress spinner started
			rootView.findViewById(R.id.prgRefresh).setVisibility(View.VISIBLE);

			//Update the display
			ImageView imgRo = rootView.findViewById(R.id.imgRefreshLogo);
			if(imgRo != null && getActivity() != null && !isDetached()) {
				imgRo.setImageResource( MapSettings.isAutoRefreshStations(getActivity())
						? R.drawable.disk_tri
						: R.drawable.disk_blank
				);
			}
			else{
				Logger.debug("MapViewFragment", "onStationRetrieve.onStart()", "Not attached to activity, skipping.");
			}

			// Incremented after the UI update and before super.onStart, so the spinner shows while
			// any request is still running.
			activeRequests++;
			super.onStart();
			Logger.exit("MapViewFragment", "onStationRetrieve.onStart()");
		}

		@SuppressWarnings("unchecked")
		public void onSuccess(int statusCode, Header headers[], byte[] responseBody) {
			Logger.enter("MapViewFragment", "onStationRetrieve.onSuccess()");

			MainActivity main = (MainActivity)getActivity();

			//Don't check if not connected to an activity
			if(!isDetached() && getActivity() != null) {
				//Grab the response string, make it into a station list
				String strEntireResponse = new String(responseBody, StandardCharsets.UTF_8);
				ArrayList<Station> lstStations = StationLineParser.parseResponse(
						strEntireResponse,
						SourceType.API
				);
				// The new map is built on the side and swapped in at the end, so stationsByName
				// never holds a marker that was removed partway through this update.
				HashMap<String, Station> tmpStationMks = new HashMap<>();

				if (main.stationsByName == null) {
					main.stationsByName = new HashMap<>();
				}

				//Remove all stations that aren't in the list now
				for (String mk : main.stationsByName.keySet()) {
					Station delStation = main.stationsByName.get(mk);
					// This relies on Station equality to match a fresh parsed station against the
					// one already shown; a stale station has its marker removed and is left out of
					// the new map.
					if (!lstStations.contains(delStation)) {
						main.stationsByName.get(delStation.code).marker.remove();
						main.stationsByName.get(delStation.code).marker = null;
					}
					else{
						tmpStationMks.put(delStation.code, delStation);
					}
				}

				//Add all markers that aren't already one of (found|offline)
				for (Station s : lstStations) {
					//Skip all found and offline stations
					if (!main.offlineStationNames.contains(s.code)
							&& !main.foundStationNames.contains(s.code)) {

						//Set this flag if the station is hidden or has no orientation
						boolean trickAutoClean = (
								(s.hidden || s.orientation == Orientation.None)
						);

						//Check this here so we can skip shit later
						boolean showNonPub = AppSettings.isMapFilterShowNonPub(getActivity());

						//If the HashMap already HAS this station...
						if(tmpStationMks.containsKey(s.code)) {
							//If it needs to be cleared and we're not including it, remove it
							if(trickAutoClean && !showNonPub) {
								tmpStationMks.get(s.code).marker.remove();
								tmpStationMks.remove(s.code);
							}
							// Stations already present keep their existing marker, so a refresh
							// does not redraw them.
							continue;
						}
						//Nope, so what the hell...
						else{
							//Don't display stations that need tricking
							if(!trickAutoClean || showNonPub) {
								//Create the new marker, configure it
								MarkerOptions currOpt = new MarkerOptions();
								currOpt.position(s.location);
								currOpt.title(s.code);
								// The layout matches AddMarkersToMap with list code 1, so the info
								// window adapter splits both kinds the same way.
								currOpt.snippet(s.description
										+ "||" + s.condition.toString()
										+ "||" + s.markType.toString()
										+ "||1"
								);
								currOpt.icon(MarkerIconCache.getIcon(s, main));
								currOpt.anchor(0.5f, 1.0f);
								currOpt.infoWindowAnchor(0.5f, 0.0f);

								//Add the marker to the map
								s.marker = map.addMarker(currOpt);

								//Store the marker reference for later
								tmpStationMks.put(s.code, s);
							}
						}
					}
				}

				//Redo the stationByName hashmap at the end
				main.stationsByName = tmpStationMks;

				//Get the list fragment, rebind the data
				main.getStationsListFragment().setMapStations(main.stationsByName);
			}
			else{
				Logger.debug("MapViewFragment", "onStationRetrieve.onSuccess()", "Not attached to activity, skipping.");
			}
			Logger.exit("MapViewFragment", "onStationRetrieve.onSuccess()");
		}
	};

	private boolean onRefreshLongClick(View v) {
		Logger.enter("MapViewFragment", "btnRefresh_OnLongClick.onLongClick()");

		//Get the autorefresh setting, toggle it
		boolean autoref = !MapSettings.isAutoRefreshStations(getActivity());

		//Set and store it
		MapSettings.setAutoRefreshStations(getActivity(), autoref);

		//Change Status Image
		ImageView imgRo = rootView.findViewById(R.id.imgRefreshLogo);
		if(imgRo != null) {
			imgRo.setImageResource(autoref ? R.drawable.disk_tri : R.drawable.disk_blank);
		}

		//Toast the State
		int messageID = autoref ? R.string.mapview_AutoRefresh_On : R.string.mapview_AutoRefresh_Off;
		Toast.makeText(getActivity(), messageID, Toast.LENGTH_SHORT).show();

		//Do the haptic thing
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

		Logger.exit("MapViewFragment", "btnRefresh_OnLongClick.onLongClick()");
		return true;
	}

	private void showMapTypeMenu(View v)
	{
		final PopupMenu pmnuMapType = new PopupMenu(getActivity(), v);

		//Hook up the handler
		pmnuMapType.setOnMenuItemClickListener(item -> onMapTypeSelected(item));

		//Load the menu, show the popup
		pmnuMapType.getMenuInflater().inflate(R.menu.mapfrag_mapchoice, pmnuMapType.getMenu());

		//Mark these map types with a star
		if(!AppSettings.isPurPre1(getActivity())) {

			MenuItem mi = pmnuMapType.getMenu().findItem(R.id.mnuMapType_USGSTopo);
			if (mi != null) {
				mi.setTitle("* " + mi.getTitle());
			}

			MenuItem mi2 = pmnuMapType.getMenu().findItem(R.id.mnuMapType_USGSUSTopo);
			if (mi2 != null) {
				mi2.setTitle("* " + mi2.getTitle());
			}

			MenuItem mi3 = pmnuMapType.getMenu().findItem(R.id.mnuMapType_NOAANautical);
			if (mi3 != null) {
				mi3.setTitle("* " + mi3.getTitle());
			}
		}
		pmnuMapType.show();
	}

	private void onInfoWindowClick(Marker marker)
	{
		Logger.enter("MapViewFragment", "onInfoWindowClick.onInfoWindowClick()");

		Station s = null;
		MainActivity main = (MainActivity)getActivity();
		if(main.stationsByName.containsKey(marker.getTitle())) {
			s = main.stationsByName.get(marker.getTitle());
		}
		else{
			s = main.database.findStation(marker.getTitle(), true, true);

		}
		if(s != null) {
			try {
				main.getDatasheetFragment().displaySheetFor(s);
				main.setActivePage(2);
			} catch (Throwable t) {
				Logger.errorWithCause("MapViewFragment", "onInfoWindowClick.onInfoWindowClick()", "Error setting active page.", t);
			}
		}
		else{
			Logger.warn("MapViewFragment", "onInfoWindowClick.onInfoWindowClick()", "Station " + marker.getTitle() + " did not exist in our records!");
		}

		Logger.exit("MapViewFragment", "onInfoWindowClick.onInfoWindowClick()");
	}
	
	private boolean onMapTypeSelected(MenuItem item)
	{
		AppSettings.MapType newMapType = AppSettings.MapType.NORMAL;
		String strDescription = "Street";
		switch (item.getItemId()) {
			case R.id.mnuMapType_Terrain:
				newMapType = AppSettings.MapType.TERRAIN;
				strDescription = "Google Terrain";
				break;

			case R.id.mnuMapType_SatImg:
				newMapType = AppSettings.MapType.SATELLITE;
				strDescription = "Satellite";
				break;

			case R.id.mnuMapType_USGSTopo:
				newMapType = AppSettings.MapType.USGS_TOPO;
				strDescription = "Historic TopoQUads";
				break;

			case R.id.mnuMapType_USGSUSTopo:
				newMapType = AppSettings.MapType.USGS_USTOPO;
				strDescription = "US Topo";
				break;

			case R.id.mnuMapType_NOAANautical:
				newMapType = AppSettings.MapType.NOAA_NAUTICAL;
				strDescription = "NOAA Nautical";
				break;

			default:
				break;
		}

		//Set the type, apply and store it
		AppSettings.setMapDisplayMapType(getActivity(), newMapType);
		applyMapType();

		//Tell the user what they now have selected
		Toast.makeText(getActivity(), String.format(getString(R.string.mapview_view_SwitchedMode), strDescription), Toast.LENGTH_SHORT).show();

		return true;
	}

	private void loadMarkersIfNeeded(MainActivity main)
	{
		if(
				AppSettings.isFoundFileLoaded(getActivity())
				&& foundMarkers.size() < 1
				)
		{
			main.refreshFoundStationsFromDB();
		}
		if(
				AppSettings.isOfflineFileLoaded(getActivity())
				&& offlineMarkers.size() < 1
				)
		{
			main.refreshOfflineStationsFromDB();
		}
	}


	/**
	 * Starts an asynchronous query to get a list of stations to refresh
	 */
	private void runStationQuery()
	{
		Logger.enter("MapViewFragment", "refreshStations().Runnable.run()");

		//Build the querystring and post the request
		try {
			String strQs = "";

			//Get the current bounds
			LatLngBounds bnds = map.getProjection().getVisibleRegion().latLngBounds;

			//Accumulate query string values
			strQs = "1=" + "MINMAX";
			// Parameters 2 to 5 hold the south latitude, east longitude, north latitude and west
			// longitude (min lat, max lng, max lat, min lng).
			strQs += "&2=" +
					GeoMath.formatCoordinate(
							Math.min(bnds.northeast.latitude, bnds.southwest.latitude),
							true,
							true
					);
			strQs += "&3=" +
					GeoMath.formatCoordinate(
							Math.max(bnds.northeast.longitude, bnds.southwest.longitude),
							false,
							true
					);
			strQs += "&4=" +
					GeoMath.formatCoordinate(
							Math.max(bnds.northeast.latitude, bnds.southwest.latitude),
							true,
							false
					);
			strQs += "&5=" +
					GeoMath.formatCoordinate(
							Math.min(bnds.northeast.longitude, bnds.southwest.longitude),
							false,
							false
					);
			strQs += "&6=" +
					AppSettings.getFilterCode(getActivity());

			Logger.verbose("MapViewFragment", "refreshStations().Runnable.run()", "Selected querystring: " + strQs);

			//Form the complete URL
			String strUrl = "";

			//Get the URL from settings
			if(MapSettings.isUseOfflineServer(getActivity())) {
				Logger.verbose("MapViewFragment", "refreshStations().Runnable.run()", "Using backup server.");
				// The settings URL is a format string whose single %s receives the query string.
				strUrl = String.format(AppSettings.getUrlOflStationList(getActivity()), strQs);
			}
			else{
				Logger.verbose("MapViewFragment", "refreshStations().Runnable.run()", "Using NGS server.");
				strUrl = String.format(AppSettings.getUrlNgsStationList(getActivity()), strQs);
			}

			//Set the UserAgent
			httpClient.setUserAgent(AppSettings.getUserAgent(getActivity()));

			httpClient.get(getActivity(), strUrl, stationCallback);

			//Verbose logging
			Logger.verbose("MapViewFragment", "refreshStations().Runnable.run()", "Launched client: " + strUrl);

		} catch (Throwable t) {
			Logger.errorWithCause("MapViewFragment", "refreshStations().Runnable.run()", "Error launching client.", t);
		}

		Logger.exit("MapViewFragment", "refreshStations().Runnable.run()");

	}

	/**
	 * Replaces the found station markers on the map with the given list.
	 *
	 * @param lstStations The list of found stations to show
	 */
	private void applyFoundMarkers(ArrayList<Station> lstStations)
	{
		Logger.enter("MapViewFragment", "reloadFoundMarkers().Runnable.run()");

		//The map MUST be available before we can work on markers
		findMap();

		//If there are old found markers on the map, remove them
		if (foundMarkers != null) {
			for (int i = 0; i < foundMarkers.size(); i++) {
				foundMarkers.get(i).remove();
			}
			foundMarkers.clear();
		}

		//Recreate the marker reference array
		foundMarkers = new ArrayList<>();

		//Add one marker per found station
		AddMarkersToMap(lstStations, 3);

		//Done now, hide the progress display
		MainActivity main = (MainActivity) getActivity();
		main.hideProgress();

		Logger.exit("MapViewFragment", "reloadFoundMarkers().Runnable.run()");
	}

	private void applyOfflineMarkers(ArrayList<Station> lstStations)
	{
		Logger.enter("MapViewFragment", "reloadOfflineMarkers().Runnable.run()");

		//The map MUST be available before we work on markers
		findMap();

		//If there are existing offline markers on the map, remove them
		if (offlineMarkers != null) {
			for (int i = 0; i < offlineMarkers.size(); i++) {
				Marker mk = offlineMarkers.get(i);
				if (mk != null) {
					mk.remove();
				} else {
					Logger.warn("MapViewFragment", "reloadOfflineMarkers().Runnable.run()", "Item at position #" + i + " was null! Why?");
				}
			}
			offlineMarkers.clear();
		}

		//Recreate the marker reference array
		offlineMarkers = new ArrayList<>();

		//Add one marker per offline station
		AddMarkersToMap(lstStations, 2);

		//Done now, hide the progress display
		MainActivity main = (MainActivity)getActivity();
		main.hideProgress();

		Logger.exit("MapViewFragment", "reloadOfflineMarkers().Runnable.run()");
	}



	//Event Handlers
	private void onCameraMove(int sourceCode)
	{		
		Logger.enter("MapViewFragment", "onCameraMove()");
		// If the camera position cannot be read, the zoom stays 1, which is below every threshold
		// and so takes the too-far-out branch.
		float zoom = 1;
		
		try {
			//Get the camera position from the map
			CameraPosition currentPosition = map.getCameraPosition();
			
			//Get the zoom level and store it
			zoom = currentPosition.zoom;
		} catch (Throwable t) {
			Logger.errorWithCause("MapViewFragment", "onCameraMove()", "Could not get zoom level from map. Defaulting to 1.", t);
		}
		
		//If we're following, let the follower know the local zoom
		if(MapSettings.isLocationFollow(getActivity())) {
			locationFollower.setZoom(zoom);
		}
		
		//Only refresh when zoomed in far enough (a wider zoom is allowed with isPurPre1)
		if (
				zoom >= 11.0f
				|| (zoom >= 9.0f && AppSettings.isPurPre1(getActivity()))
		) {
			//If we're auto refreshing, contact the server
			boolean autoRef = MapSettings.isAutoRefreshStations(getActivity());
			Logger.verbose("MapViewFragment", "onCameraMove()", "User has auto-refresh enabled: " + autoRef);

			boolean autoFollow = MapSettings.isLocationFollow(getActivity());
			Logger.verbose("MapViewFragment", "onCameraMove()", "User has auto-follow enabled: " + autoFollow);

			//Ensure the zoom message flag is cleared
			if (zoomWarningShown) {
				//Set the correct color
				int refreshLogo = autoRef ? R.drawable.disk_tri : R.drawable.disk_blank;
				Logger.verbose("MapViewFragment", "onCameraMove()", "Setting display icon..");

				ImageView imgRo = rootView.findViewById(R.id.imgRefreshLogo);
				if (imgRo != null) {
					imgRo.setImageResource(refreshLogo);
				}
					
					//Lower the flag
				zoomWarningShown = false;
			}

			//Get the stations for the new position
			if (
					httpClient != null
					&& sourceCode == 1
					&& autoFollow
					&& MapSettings.isAutoRefreshStations(getActivity())
					) {
				refreshStations();
			}

			//Take care of auto-refresh from complex zoom level hops
			if (
					sourceCode == 2
					&& MapSettings.isAutoRefreshStations(getActivity())
					&& httpClient == null
					) {
				refreshStations();
			}
		} else {
			Logger.warn("MapViewFragment", "onCameraMove()", "Zoom is " + zoom + ", too far out!");

			if(!zoomWarningShown) {
				//Update the display
				ImageView imgRo = rootView.findViewById(R.id.imgRefreshLogo);
				if (imgRo != null) {
					imgRo.setImageResource(R.drawable.disk_zoomin);
				}

				// Toast a message enlightening the user on how to fix this
				Toast.makeText(getActivity(), R.string.mapview_Refresh_ZoomOut, Toast.LENGTH_LONG).show();
				zoomWarningShown = true;
			}
		}
		Logger.exit("MapViewFragment", "onCameraMove()");
	}
	
	// Start querying for stations in the background, fill the markers collection
	private void refreshStations() {
		Logger.enter("MapViewFragment", "refreshStations()");

		Logger.verbose("MapViewFragment", "refreshStations()", "Refreshing stations.");

		//If this fragment is attached to a stack, start refresh, otherwise skip it
		if(isAdded()) {
			//If we already have a client, cancel its requests
			if (httpClient != null) {
				Logger.verbose("MapViewFragment", "refreshStations()", "Cancelling existing requests.");
				httpClient.cancelRequests(getActivity(), true);
			}
			//No client, so this is a new request
			else
			{


				//Ensure we have a new client, with a longer timeout!
				httpClient = new AsyncHttpClient();
				httpClient.setConnectTimeout(60000);
				httpClient.setResponseTimeout(60000);
				httpClient.setTimeout(60000);


			}

			// The query is posted to the main looper so that it runs after the cancel has been
			// issued.
			Handler handler = new Handler(Looper.getMainLooper());

			//Launch the HTTP Task
			Logger.verbose("MapViewFragment", "refreshStations()", "Starting background process.");
			handler.post(() -> runStationQuery());
		}
		else{
			Logger.verbose("MapViewFragment", "refreshStations()", "Not starting, fragment not on stack.");
		}
		Logger.exit("MapViewFragment", "refreshStations()");
	}

	private void applyMapType()
	{
		//Get this fresh, spot check
		AppSettings.MapType newMapType = AppSettings.getMapDisplayMapType(getActivity());

		// The map is rebuilt only when the type changes, so calling this again with the same
		// setting does nothing.
		if(newMapType != mapType) {
			//Remember which type of map we're viewing
			mapType = newMapType;

			map.clear();
			if(tileOverlay != null)
			{
				// Any previous tile overlay is removed before a new one is added, so overlays
				// never stack.
				tileOverlay.remove();
				tileOverlay = null;
			}
			switch (mapType) {
				case NORMAL:
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					break;
				case TERRAIN:
					map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
					break;
				case SATELLITE:
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					break;
				case USGS_TOPO:
					//Make sure the user is OK with this
					if(((MainActivity)getActivity()).ensureUpgraded()) {
						map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						tileOverlay = map.addTileOverlay(
								new TileOverlayOptions()
										.tileProvider(new UsgsTopoTileProvider(256, 256))
						);
						// The overlay is drawn with z-index 99999 so it stays above other
						// overlays.
						tileOverlay.setZIndex(99999);

						map.setMaxZoomPreference(15.0f);
					}
					else{
						map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

						//Store and apply pref
						AppSettings.setMapDisplayMapType(getActivity(), AppSettings.MapType.NORMAL);
					}
					break;
				case USGS_USTOPO:
					//Make sure the user is OK with this
					if(((MainActivity)getActivity()).ensureUpgraded()) {
						map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

						// The same zoom value is applied before and after the overlay is added.
						map.setMaxZoomPreference(16.0f);

						tileOverlay = map.addTileOverlay(
								new TileOverlayOptions()
										.tileProvider(new NationalMapTileProvider(256, 256))
						);
						tileOverlay.setZIndex(99999);

						map.setMaxZoomPreference(16.0f);
					}
					else{
						map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

						//Store and apply pref
						AppSettings.setMapDisplayMapType(getActivity(), AppSettings.MapType.NORMAL);
					}
					break;
				case NOAA_NAUTICAL:
					if(((MainActivity)getActivity()).ensureUpgraded()) {
						map.setMapType(GoogleMap.MAP_TYPE_NORMAL);


						map.setMaxZoomPreference(19.0f);

						tileOverlay = map.addTileOverlay(
								new TileOverlayOptions()
										.tileProvider(new NoaaChartTileProvider(256, 256))
						);
						tileOverlay.setZIndex(99999);

						map.setMaxZoomPreference(19.0f);
					}
					else{
						map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

						//Store and apply pref
						AppSettings.setMapDisplayMapType(getActivity(), AppSettings.MapType.NORMAL);
					}

					break;
			}

			// A declined upgrade stored Normal in place of the type asked for, so the type in
			// force is read back; picking that type again then asks again.
			mapType = AppSettings.getMapDisplayMapType(getActivity());
		}
	}
	// Set up the map, statup the station query
	private void configureMap() {
		// With no map yet, nothing is set up; onMapReady calls this again once the map arrives.
		if(map != null) {
			applyMapType();

			//Set up the location follower
			locationFollower.updateBestProvider();
			map.setLocationSource(locationFollower);
			
			//Hook up the event handlers
			map.setOnCameraIdleListener(() -> onCameraIdle());


			map.setOnInfoWindowClickListener(infoWindowClick);
			map.setInfoWindowAdapter(infoWindowAdapter);
			
			//Disable un-needed UI and set up the rest
			map.getUiSettings().b(false);
			map.getUiSettings().a(true);
			map.getUiSettings().c(false);
			map.getUiSettings().d(false);

			map.i(false);

			//Configure permission if we need to
			if (ContextCompat.checkSelfPermission(
					getActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(
					getActivity(),
					Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED
			){
				// Runtime permission requests exist only from API 23; below that, this returns
				// without turning on the location layer.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					requestPermissions(new String[]{
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION
					}, 123);
				}
				// Returning here skips turning on the location layer until permission is granted.
				return;
			}
			//Display the user's location
			map.setMyLocationEnabled(true);
		}
		else{
			Logger.verbose("MapViewFragment", "configureMap()", "Map was null. Could not do anything.");
		}
	}
	
	// Find the map in the fragment and assign it to a global object
	private void findMap() {
		Logger.enter("MapViewFragment", "findMap()");

		//Identify the map fragment, get the objects, work with them
		if(map == null) {
			Logger.verbose("MapViewFragment", "findMap()", "Need to identify map object.");
			Fragment mapFragment = null;

			//Always need to attempt FM initially
			FragmentManager.enableDebugLogging(Logger.debugEnabled);

			Logger.verbose("MapViewFragment", "findMap()", "Attempt with FM.");
			mapFragment = getFragmentManager().findFragmentById(R.id.mapfrag);
		
			//If the fragment manager didn't have it, try the child fragment manager
			if(mapFragment == null) {
					//Have CFM
					Logger.verbose("MapViewFragment", "findMap()", "Previous attempt failed. Attemp with CFM.");
					mapFragment = getChildFragmentManager().findFragmentById(R.id.mapfrag);
			}
	
			//Have we got a map now?
			if (mapFragment != null) {
				Logger.verbose("MapViewFragment", "findMap()", "Getting GoogleMap object from Frag.");
				((MapFragment) mapFragment).getMapAsync(googleMap -> onMapReady(googleMap));
			}
		}
		else
		{
			configureMap();
		}

		Logger.exit("MapViewFragment", "findMap()");
	}

	private void onCameraIdle(){onCameraMove(2);}
	private void onMapReady(GoogleMap googleMap){
		Logger.verbose("MapViewFragment", "findMap()", "Found map object. Installing settings.");
		map = googleMap;

		//Restore the map to the saved position, once, when the map arrives
		CameraPosition pos = AppSettings.getLastMapPosition(getActivity());
		map.moveCamera(
				CameraUpdateFactory.newCameraPosition(pos)
		);
		configureMap();
	}

	private boolean toggleAutoFollow(View v){
		//Get the current auto-follow setting, toggle it
		boolean autoref = MapSettings.isLocationFollow(getActivity());
		MapSettings.setLocationFollow(getActivity(), !autoref);
		
		//Change the icon on the control panel
		ImageView imgAutoFollow = getView().findViewById(R.id.imgAutoFollow);
		if(imgAutoFollow != null) {
			imgAutoFollow.setImageResource(
					autoref ?
							R.drawable.ic_menu_mylocation_off :
							R.drawable.ic_menu_mylocation_on
			);
		}
		
		//Show a description of what mode has been selected
		int messageID = autoref ? R.string.mapview_AutoFollow_Off : R.string.mapview_AutoFollow_On;
		Toast.makeText(getActivity(), messageID, Toast.LENGTH_SHORT).show();

		//Provide haptic feedback so the user knows we did something
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		
		return true;
	}

	//Public Methods
	/**
	 * Posts the found markers to the UI thread for display
	 *
	 * @param lstStations The list of found stations from the DB
	 */
	public void reloadFoundMarkers(ArrayList<Station> lstStations) {
		Logger.enter("MapViewFragment", "reloadFoundMarkers()");

		// Posting to rootView moves the marker changes onto the UI thread, since callers may be on
		// a background thread.
		rootView.post(() ->
				applyFoundMarkers(lstStations)
		);
		Logger.exit("MapViewFragment", "reloadFoundMarkers()");
	}
	/**
	 * Posts the offline markers to the UI thread for display
	 *
	 * @param lstStations The list of offline stations from the DB
	 */
	public void reloadOfflineMarkers(ArrayList<Station> lstStations) {
		Logger.enter("MapViewFragment", "reloadOfflineMarkers()");

		rootView.post(
				() -> applyOfflineMarkers(lstStations)
		);
		Logger.exit("MapViewFragment", "reloadOfflineMarkers()");
	}

	/**
	 * markerListCode selects the target collection: 1 rebuilds main.stationsByName from scratch, 2
	 * appends to offlineMarkers, 3 appends to foundMarkers. Any other value adds markers that no
	 * list tracks.
	 */
	public void AddMarkersToMap(ArrayList<Station> stationList, int markerListCode)
	{
		Logger.enter("MapViewFragment", "AddMarkersToMap()");

		MainActivity main = (MainActivity)getActivity();

		if(markerListCode == 1)
		{
			//Start a new HashMap
			main.stationsByName = new HashMap<>();
		}

		//React (appropriately) to markers we've already displayed
		for (Station st : stationList) {
			Marker existingMarker = st.marker;
			// A station that already carries a marker is reused rather than re-added, so the same
			// map marker can be tracked by more than one list.
			if (existingMarker == null) {
				MarkerOptions mop = new MarkerOptions();
				mop.position(st.location);
				mop.title(st.code);
				// The trailing list code goes into the snippet so the info window can recover
				// which collection a marker came from.
				mop.snippet(st.description
						+ "||" + st.condition.toString()
						+ "||" + st.markType.toString()
						+ "||" + markerListCode
				);
				mop.icon(MarkerIconCache.getIcon(st, getActivity()));
				mop.anchor(0.5f, 1.0f);
				mop.infoWindowAnchor(0.5f, 0.0f);
				st.marker = map.addMarker(mop);
				if (markerListCode == 2) {
					offlineMarkers.add(st.marker);
				} else if (markerListCode == 3) {
					foundMarkers.add(st.marker);
				} else if (markerListCode == 1) {
					main.stationsByName.put(st.code, st);
				}
			} else {
				if (markerListCode == 2) {
					offlineMarkers.add(existingMarker);
				} else if (markerListCode == 3) {
					foundMarkers.add(existingMarker);
				} else if (markerListCode == 1) {
					main.stationsByName.put(st.code, st);
				}
			}
		}
		Logger.exit("MapViewFragment", "AddMarkersToMap()");
	}
	
	/**
	 * Removes all existing station data from the projects current station collections.
	 */
	public void clearApiStations() {

		Logger.enter("MapViewFragment", "ClearAPIStations()");

		//Get a reference to MainActivity
		MainActivity main = (MainActivity) getActivity();

		//Need to iterate over the list
		for (String mk : main.stationsByName.keySet()) {
			// Every entry is assumed to have a marker; after the removal its marker field is set
			// to null.
			main.stationsByName.get(mk).marker.remove();
			main.stationsByName.get(mk).marker = null;
		}
		main.stationsByName.clear();
		Logger.exit("MapViewFragment", "ClearAPIStations()");
	}
	
	@SuppressLint("MissingPermission")
	public void startMapSetup(){
		findMap();
	}
	
	/**
	 * Used to open an info window on the map for a given station from a list
	 *
	 * @param stationIdentity The code of the station to open the info window for
	 */
	public void openInfoWindowFor(String stationIdentity){
		Logger.enter("MapViewFragment", "OpenInfoWindowFor()");

		MainActivity main = (MainActivity)getActivity();

		//Depends on where this station can be found
		if(main.stationsByName.containsKey(stationIdentity)) {
			main.stationsByName.get(stationIdentity).marker.showInfoWindow();
		}
		else if(main.foundStationNames.contains(stationIdentity)) {
			for (Marker mk : foundMarkers) {
				if (mk.getTitle().equals(stationIdentity)) {
					mk.showInfoWindow();

					//We're done searching
					return;
				}
			}
		}
		else if(main.offlineStationNames.contains(stationIdentity)) {
			for (Marker mk : offlineMarkers) {
				if (mk.getTitle().equals(stationIdentity)) {
					mk.showInfoWindow();

					//We're done searching
					return;
				}
			}
		}
		Logger.exit("MapViewFragment", "OpenInfoWindowFor()");
	}
	
	/**
	 * Sets the center coordinates of the map to the passed value
	 *
	 * @param ll The pair of latitude/longitude values to center on
	 */
	public void setMapCenter(LatLng ll, Integer zoom)
	{
		Logger.enter("MapViewFragment", "SetMapCenter()");
		CameraUpdate mup;

		//Default to default zoom
		if(zoom == null || zoom < 1) {
			mup = CameraUpdateFactory.newLatLng(ll);
		}
		else {
			mup = CameraUpdateFactory.newLatLngZoom(ll, zoom);
		}

		map.moveCamera(mup);
		Logger.exit("MapViewFragment", "SetMapCenter()");
	}

	public void centerOnStation(String strCode, boolean showNamePlate)
	{
		Logger.enter("MapViewFragment", "SetMapCenter()");

		MainActivity main = (MainActivity)getActivity();
		Integer zoom = 20;

		//Depends on where the station is
		if(main.foundStationNames.contains(strCode)) {
			// The name-plate call sits outside the code match, so it runs once for every marker in
			// the list.
			for (Marker mk : foundMarkers) {
				if (mk.getTitle().equals(strCode)) {
					setMapCenter(mk.getPosition(), zoom);
				}
				if (showNamePlate) {
					openInfoWindowFor(strCode);
				}
			}
		}
		else if(main.offlineStationNames.contains(strCode)) {
			for (Marker mk : offlineMarkers) {
				if (mk.getTitle().equals(strCode)) {
					setMapCenter(mk.getPosition(), zoom);
				}
				if (showNamePlate) {
					openInfoWindowFor(strCode);
				}
			}
		}
		else if (main.stationsByName.containsKey(strCode))
		{
			setMapCenter(main.stationsByName.get(strCode).location, zoom);
			if(showNamePlate) {
				openInfoWindowFor(strCode);
			}
		}
		Logger.exit("MapViewFragment", "SetMapCenter()");
	}

	//Lifecycle Methods
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Logger.enter("MapViewFragment", "onConfigurationChanged()");

		super.onConfigurationChanged(newConfig);
		if(MapSettings.isAutoRefreshStations(getActivity()))
		{
			refreshStations();
		}
		
		Logger.exit("MapViewFragment", "onConfigurationChanged()");
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.enter("MapViewFragment", "onCreate()");

		//We have menu items
		super.setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);

		//Make sure before anything is done that we have location permissions
		List<String> listPermissionsNeeded = new ArrayList<String>();

		// Storage permission is requested along with location permissions, but map setup waits for
		// all of them to be granted.
		for (String p : locationPermissions) {
			int result = ContextCompat.checkSelfPermission(getActivity(), p);
			if (result != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(p);
			}
		}
		if (!listPermissionsNeeded.isEmpty()) {
			requestPermissions(listPermissionsNeeded.toArray(new String[0]), 123);
		}
		else{
			//All permissions granted initially
			startMapSetup();
		}
		Logger.exit("MapViewFragment", "onCreate()");
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		Logger.enter("MapViewFragment", "onCreateOptionsMenu()");
		super.onCreateOptionsMenu(menu, inflater);
		
		//Load the menu from resource, done.
		inflater.inflate(R.menu.mapfrag_options, menu);
		Logger.exit("MapViewFragment", "onCreateOptionsMenu()");
	}
	
	//Layout Management
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.enter("MapViewFragment", "onCreateView()");

		// A new follower is made every time the view is created, so configureMap must run again
		// to register it with the map.
		locationFollower = new LocationFollower();

		// The root view is kept across recreations, so the inflated map fragment and its state
		// survive.
		if (rootView == null) {
			Logger.debug("MapViewFragment", "onCreateView()", "Creating view...");
			rootView = inflater.inflate(R.layout.fragment_mapscreen, container, false);
		}

		//Store the layout inflater in a global var for use when drawing map balloons
		this.layoutInflater = inflater;

		Logger.exit("MapViewFragment", "onCreateView()");

		//This here is the view framework, just created or recreated.
		return rootView;
	}
	
	//Activity Interfacing
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.enter("MapViewFragment", "onOptionsItemSelected()");

		//What to do, what to do.
		switch (item.getItemId()) {
			//Help requested.
			case R.id.mnuHelp:
				((MainActivity)getActivity()).showHelp(HelpDialog.HelpScreen.Map);
				break;

			//Search requested.
			case R.id.mnuMapFrag_Search:
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				Fragment prev = getFragmentManager().findFragmentByTag("search");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				// Create and show the dialog.
				SearchDialog.newInstance().show(ft, "search");

				break;
		}
		
		Logger.exit("MapViewFragment", "onOptionsItemSelected()");
		return true;
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onPause(){
		Logger.enter("MapViewFragment", "onPause()");

		//Remove the FLAG_KEEP_SCREEN_ON flag (if it exists) since we're not active
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//Need to stop receiving location updates
		if( map != null ) {
			map.setMyLocationEnabled(false);
		}

		super.onPause();
		Logger.exit("MapViewFragment", "onPause()");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 123:
				boolean granted = true;
				// Only the location permissions decide the result here; a denied storage
				// permission does not block setup.
				for (String perm : locationPermissions) {
					if (perm.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || perm.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
						granted = granted && ContextCompat.checkSelfPermission(getActivity(), perm)
								== PackageManager.PERMISSION_GRANTED;
					}
				}
				if (granted) {
					startMapSetup();
				}
				return;
		}
	}

	@Override
	public void onResume() {
		Logger.enter("MapViewFragment", "onResume()");

		//Always get the map if it exists
		findMap();

		//We have to make sure the markers are displayed if we have permission to hold the file open
		int sourceIds =
				AppSettings.isOfflineFileLoaded(getActivity())
				&& offlineMarkers.size() < 1
				?
						2
						: 0;
		if (AppSettings.isFoundFileLoaded(getActivity())
				&& foundMarkers.size() < 1) {
			sourceIds += 2;
		}

		if(sourceIds > 0) {
			final MainActivity main = (MainActivity) getActivity();
			main.showProgress("", "");
			main.addProgress(sourceIds - 1);
			// Loading runs on a background thread; the loaders come back through
			// reloadFoundMarkers and reloadOfflineMarkers, which post to the UI thread.
			new Thread(() -> loadMarkersIfNeeded(main)).start();
		}

		//Add back the flag if we're still forced
		if (MapSettings.isForceScreenOn(getActivity())) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		super.onResume();

		Logger.exit("MapViewFragment", "onResume()");
	}

	
	//Persistence
	/**
	 * A chance to store off the view setup to the outstate Bundle object
	 *
	 * @param outState The Bundle in which to put data related to the Map instance.
	 */
	public void onSaveInstanceState (Bundle outState){
		Logger.enter("MapViewFragment", "onSaveInstanceState()");

		if(map != null) {
			outState.putParcelable("map_view", map.getCameraPosition());
		}
		super.onSaveInstanceState(outState);
		
		Logger.exit("MapViewFragment", "onSaveInstanceState()");
	}

	@Override
	public void onStart() {
		Logger.enter("MapViewFragment", "onStart()");
		super.onStart();
		
		// The lists are created here before onResume reads their sizes.
		if (foundMarkers == null) {
			foundMarkers = new ArrayList<>();
		}
		if (offlineMarkers == null) {
			offlineMarkers = new ArrayList<>();
		}
		
		//Hook up Click Listeners
			//Hook up the action listener
			FrameLayout mappnlRefresh = rootView.findViewById(R.id.pnlStatus);
			if(mappnlRefresh != null) {
				//Must hook Click and LongClick events
				mappnlRefresh.setOnClickListener(refreshClick);
				mappnlRefresh.setOnLongClickListener(refreshLongClick);
			}

			//Set up image for auto refresh
			ImageView mapimgRefreshLogo = rootView.findViewById(R.id.imgRefreshLogo);
			if (mapimgRefreshLogo != null) {
				mapimgRefreshLogo.setImageResource(
						MapSettings.isAutoRefreshStations(getActivity()) ? R.drawable.disk_tri : R.drawable.disk_blank
				);
			}

			//Set up image for auto-follow
			ImageView mapimgAutoFollow = rootView.findViewById(R.id.imgAutoFollow);
			if (mapimgAutoFollow != null) {
				mapimgAutoFollow.setImageResource(
						MapSettings.isLocationFollow(getActivity()) ?
								R.drawable.ic_menu_mylocation_on :
								R.drawable.ic_menu_mylocation_off
				);
			}
		
			//Follow button
			FrameLayout mappnlBtnFollow = rootView.findViewById(R.id.pnlFollow);
			if (mappnlBtnFollow != null) {
				//Let no swipe go by w/o centering user
				mappnlBtnFollow.setOnClickListener(followClick);
				mappnlBtnFollow.setOnLongClickListener(followLongClick);
			}
			
			//Map type button
			FrameLayout mappnlMapType = rootView.findViewById(R.id.pnlMapType);
			if (mappnlMapType != null) {
				//Show the map type menu on click
				mappnlMapType.setOnClickListener(mapTypeClick);
			}

		Logger.exit("MapViewFragment", "onStart()");
	}
	
	@Override
	public void onStop(){
		Logger.enter("MapViewFragment", "onStop()");
		
		//If the map exists, store it's position now
		if(map != null)
		{
			// The camera position is saved so that onMapReady can restore it on the next start.
			AppSettings.setLastMapPosition(getActivity(), map.getCameraPosition());
		
			//Cancel all outstanding requests
			try{ if(httpClient != null) httpClient.cancelAllRequests(true); } catch (Throwable tcancel){}
			// Clearing the client means the next refresh builds a fresh one.
			httpClient = null;
		}
		
		super.onStop();

		Logger.exit("MapViewFragment", "onStop()");
	}
}

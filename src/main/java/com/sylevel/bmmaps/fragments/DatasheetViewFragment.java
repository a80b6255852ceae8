/*
 * Shows one survey station's datasheet: a header with the station's code, description, type icon
 * and marker bitmap, and the sheet text drawn in a WebView. displaySheetFor chooses where the
 * sheet comes from, in this order: the passed station if it carries sheet text, a copy in the
 * database marked found, or an HTTP download started by refreshSheetFromNGS. The download's
 * response handler parses the reply with DatasheetProcessor, may save it to one of three database
 * tables, then posts updateMark to the UI thread. The station field holds the mark on screen, and
 * the options menu acts on it. rootView must be inflated in onCreateView before any display method
 * runs.
 */
package com.sylevel.bmmaps.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;

import com.sylevel.bmmaps.AppSettings;
import com.sylevel.bmmaps.CameraActivity;
import com.sylevel.bmmaps.LogNotesActivity;
import com.sylevel.bmmaps.MainActivity;
import com.sylevel.bmmaps.R;
import com.sylevel.bmmaps.classes.DatasheetProcessor;
import com.sylevel.bmmaps.classes.Logger;
import com.sylevel.bmmaps.classes.SourceType;
import com.sylevel.bmmaps.classes.Station;
import com.sylevel.bmmaps.classes.StationDetails;
import com.sylevel.bmmaps.help.HelpDialog;
import com.sylevel.bmmaps.util.MarkerIconCache;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

public class DatasheetViewFragment extends Fragment {
    /**
     * Inflated once in onCreateView and then reused. Every view lookup in the fragment goes
     * through it.
     */
    private View rootView;
    /**
     * The mark on screen, or the mark whose sheet is downloading. It stays null until the first
     * displaySheetFor call, and the menu actions do nothing while it is null. onSuccess reads it
     * to carry the source and flag over to the fetched copy.
     */
    private Station station;
    /**
     * One handler instance serves every request this fragment starts. Its callbacks call
     * getActivity(), so a reply that arrives after the fragment has left its activity is caught by
     * the try blocks below instead of crashing.
     */
    private AsyncHttpResponseHandler sheetResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onFailure(int ngsStatusCode, Header[] headers, byte[] rawResponseData, Throwable apiException) {
            Logger.enter("DatasheetViewFragment", "onSheetRetrieve.onFailure()");

            String message = "Undefined HTTP Error";
            if (apiException != null) {
                // The empty-string concatenation turns a null exception message into the text
                // "null" instead of throwing.
                message = "" + apiException.getMessage();
            }
            message += " (" + ngsStatusCode + ")";

            // Anything thrown while showing the error, such as a null activity after detach, is
            // swallowed. The failure is still logged and the toast is still tried after this
            // block.
            try {
                message = String.format(getActivity().getString(R.string.datasheetview_errorconnect), message);

                WebView web = rootView.findViewById(R.id.datasheetview_webcontent);
                web.loadData(message, "text/html", "UTF-8");
                web.setVisibility(View.VISIBLE);

                View view = rootView.findViewById(R.id.datasheetview_layloading);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                view = rootView.findViewById(R.id.datasheetview_laynosheet);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            catch(Throwable ignored)
            {
                Logger.errorWithCause("DatasheetViewFragment", "onSheetRetrieve.onFailure()", "While trying to report HTTPClient error.", apiException);
            }

            Logger.errorWithCause("DatasheetViewFragment", "onSheetRetrieve.onFailure()", "Client returned error. HTTP Status: " + ngsStatusCode, apiException);

            // Only way this can be called is by something that failed.
            try {
                // Kept in its own try so that a detached fragment cannot stop the exit log below.
                Toast.makeText(getActivity(), "Error downloading datasheet from server at this time.", Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) { }

            Logger.exit("DatasheetViewFragment", "onSheetRetrieve.onFailure()");
        }

        @Override
        public void onFinish() {
            Logger.enter("DatasheetViewFragment", "onSheetRetrieve.onFinish()");
            super.onFinish();
            Logger.exit("DatasheetViewFragment", "onSheetRetrieve.onFinish()");
        }

        @Override
        public void onStart() {
            Logger.enter("DatasheetViewFragment", "onSheetRetrieve.onStart()");
            super.onStart();
            Logger.exit("DatasheetViewFragment", "onSheetRetrieve.onStart()");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseData) {
            Logger.enter("DatasheetViewFragment", "onSheetRetrieve.onSuccess()");

            try {
                // Interpret the response
                String responseText = new String(responseData, StandardCharsets.UTF_8);

                Logger.error("DatasheetViewFragment","DEBUG: ", responseText);

                responseText = DatasheetProcessor.stripDatasheetFromText(responseText);
                Station fetchedStation = DatasheetProcessor.processMarker(getActivity(), responseText);

                if (fetchedStation == null) {
                    // The response was bogus. This counts as a fault, but the conversation worked.
                    onFailure(statusCode, headers, responseData, new Throwable("Datasheet was readable."));
                    return;
                }

                // We got it!
                if (station != null) {
                    // Copying the source sends a refreshed sheet back to the table it was loaded
                    // from. The flag is only ever forced on, so a fetched copy never loses a flag
                    // the user set.
                    fetchedStation.source = station.source;

                    if (station.flagged) {
                        // Preserve the flag!
                        fetchedStation.flagged = true;
                    }
                } else {
                    // No previous station, so treat the result as an API result.
                    fetchedStation.source = SourceType.API;
                }

                // Save API results, hidden sheets, and sheets that were and still are not hidden.
                if (fetchedStation.source == SourceType.API || fetchedStation.details.hidden
                        || (station != null && !station.details.hidden && !fetchedStation.details.hidden)) {
                    // Assumes the host is MainActivity. The activity is null once the fragment is
                    // detached, and the null check below then skips the save.
                    MainActivity activity = (MainActivity) getActivity();

                    if (fetchedStation.source != null && activity != null) {
                        // Only API, Found and Offline pick a table; any other source value saves
                        // nothing. The result checks below feed the log message only.
                        switch (fetchedStation.source) {
                            case API:
                                Logger.debug("DatasheetViewFragment", "onSheetRetrieve.onSuccess()", "Saving to Cached table.");
                                long result = activity.database.insertCachedStation(fetchedStation);
                                Logger.debug("DatasheetViewFragment", "onSheetRetrieve.onSuccess()", "Save " + (result == 1 ? "Successful" : "ERROR") + ".");
                                break;

                            case Found:
                                Logger.debug("DatasheetViewFragment", "onSheetRetrieve.onSuccess()", "Saving to Found table.");
                                int result2 = activity.database.insertFoundStation(fetchedStation);
                                Logger.debug("DatasheetViewFragment", "onSheetRetrieve.onSuccess()", "Save " + (result2 == 1 ? "Successful" : "ERROR") + ".");
                                break;

                            case Offline:
                                Logger.debug("DatasheetViewFragment", "onSheetRetrieve.onSuccess()", "Saving to Offline table.");
                                int result3 = activity.database.insertOfflineStation(fetchedStation);
                                Logger.debug("DatasheetViewFragment", "onSheetRetrieve.onSuccess()", "Save " + (result3 == 1 ? "Successful" : "ERROR") + ".");
                                break;
                        }
                    }
                }

                // Callbacks can run off the view's thread, so the display work is queued on
                // rootView and runs later on the UI thread.
                rootView.post(() -> showSheet(fetchedStation));
            }
            catch(Throwable ex)
            {
                Logger.errorWithCause("DatasheetViewFragment", "onSheetRetrieve.onSuccess()", "Loading datasheet from web.", ex);
            }

            Logger.exit("DatasheetViewFragment", "onSheetRetrieve.onSuccess()");
        }

        // Runs on the UI thread from rootView.post. It hands the fetched station to updateMark,
        // which makes it the current station, so later menu actions use the downloaded copy.
        private void showSheet(Station fetchedMark) {
            Logger.enter("DatasheetViewFragment","onSheetRetrieve.onStart().Runable.run()");
            // Display it on the UI thread.
            updateMark(fetchedMark);
            Logger.exit("DatasheetViewFragment","onSheetRetrieve.onStart().Runable.run()");
        }
    };

    /**
     * Needs station.details with non-null secondary text. Newlines become <br /> inside a pre
     * block, and the HTML is passed base64-encoded so that characters such as # or % in the sheet
     * are not read as URL syntax. JavaScript stays off, and zoom controls are turned on for long
     * sheets.
     */
    private void loadDatasheetView() {
        Logger.enter("DatasheetViewFragment","loadDatasheetView()");

        WebView web = rootView.findViewById(R.id.datasheetview_webcontent);
        // Show the sheet text preformatted, passed to the WebView as base64.
        String txtContent = "<pre style=\"white-space: pre\">" + station.details.getSecondaryText().replace("\n", "<br />") + "</pre>";
        byte[] bytes = txtContent.getBytes();
        String encodedSheet = Base64.encodeToString(bytes, Base64.NO_PADDING);
        web.loadData(encodedSheet,"text/html", "base64");
        web.setVisibility(View.VISIBLE);

        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setJavaScriptEnabled(false);
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setSupportZoom(true);
        web.getSettings().setDisplayZoomControls(true);

        // The loading and no-sheet layouts are hidden so that only the sheet shows. Each lookup is
        // null-checked, so a layout without these views still works.
        View view = rootView.findViewById(R.id.datasheetview_layloading);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = rootView.findViewById(R.id.datasheetview_laynosheet);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        Logger.exit("DatasheetViewFragment","loadDatasheetView()");
    }

    /**
     * Fills the header from the current station. The type icon is set only for Intersection and
     * SurveyMark; for any other type the ImageView keeps whatever image it already had, which may
     * be the previous station's.
     */
    private void loadStationSummaryView() {
        Logger.enter("DatasheetViewFragment","loadStationSummaryView()");

        TextView text = rootView.findViewById(R.id.datasheetfrag_pid);
        if (text != null) {
            text.setText(station.code);
        }

        text = rootView.findViewById(R.id.datasheetfrag_description);
        if (text != null) {
            text.setText(station.description);
        }

        ImageView img = rootView.findViewById(R.id.datasheetfrag_icon);
        if (img != null) {
            switch (station.markType) {
                case Intersection:img.setImageResource(R.drawable.type_int);
                    break;

                case SurveyMark:img.setImageResource(R.drawable.type_bm);
                    break;

                default:
                // Do nothing
            }
        }

        img = rootView.findViewById(R.id.datasheetfrag_marker);
        if (img != null) {
            // Build out the icon up here, too.
            img.setImageBitmap(MarkerIconCache.getBitmap(station, getActivity()));
        }

        Logger.exit("DatasheetViewFragment","loadStationSummaryView()");
    }

    /**
     * Blanks the WebView and hides it, then shows the loading layout. It builds a new client on
     * every call, with connect, response and overall timeouts of 60000 ms (60 seconds). The reply
     * arrives at sheetResponseHandler, whose onSuccess or onFailure replaces the loading layout.
     */
    private void refreshSheetFromNGS(String pid) {
        Logger.enter("DatasheetViewFragment","refreshSheetFromNGS()");
        WebView web = rootView.findViewById(R.id.datasheetview_webcontent);

        // Loading about:blank clears the old sheet, so stale text is not shown while the new one
        // downloads.
        web.loadUrl("about:blank");
        web.setVisibility(View.GONE);
        web.getSettings().setJavaScriptEnabled(false);

        View view = rootView.findViewById(R.id.datasheetview_layloading);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        view = rootView.findViewById(R.id.datasheetview_laynosheet);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setConnectTimeout (60000);
        client.setResponseTimeout(60000);
        client.setTimeout        (60000);

        // Start the request!
        String url = AppSettings.getUrlNgsDatasheet(getActivity());
        // The settings URL is a format template, and pid fills its specifier. A template with no
        // specifier would give the same URL for every mark.
        url = String.format(url, pid);
        Logger.verbose("DatasheetViewFragment","refreshSheetFromNGS()", "Loading sheet from URL: " + url);

        // Only launch the request when a URL is configured.
        if (!url.isEmpty()) {
            client.get(getActivity(), url, sheetResponseHandler);
            Logger.debug("DatasheetViewFragment","refreshSheetFromNGS()", "Launched client.");
        } else {
            Logger.debug("DatasheetViewFragment","refreshSheetFromNGS()", "URL was empty. Not launching.");
        }

        Logger.exit("DatasheetViewFragment","refreshSheetFromNGS()");
    }

    /**
     * Updates the current mark being shown.
     */
    private void updateMark(Station fetchedMark) {
        Logger.enter("DatasheetViewFragment","updateMark()");
        // The field must be set before the two loaders run, because both read station rather than
        // taking a parameter. The summary is filled first, then the sheet text.
        station = fetchedMark;
        loadStationSummaryView();
        loadDatasheetView();
        Logger.exit("DatasheetViewFragment","updateMark()");
    }

    /**
     * Shows the details for the given station.
     */
    public void displaySheetFor(Station mark) {
        Logger.enter("DatasheetViewFragment","displaySheetFor()");

        // First case: the same code is already on screen with found details, so nothing reloads.
        // The refresh menu item is the way to force a new download.
        if (station != null && station.code.equals(mark.code) && station.details.found) {
            // If we are showing successfully, nothing to do.
            Logger.debug("DatasheetViewFragment", "displaySheetFor()", "Already displaying " + mark.code);
        } else if (mark.details != null && mark.details.getSecondaryText() != null && !mark.details.getSecondaryText().isEmpty()) {
            // Display ANY passed station that already has details.
            Logger.debug("DatasheetViewFragment", "displaySheetFor()", "Displaying given station.");
            updateMark(mark);
        } else {
            // Third case, which needs an attached MainActivity: look the code up in the database,
            // and download only if no copy marked found exists.
            MainActivity activity = (MainActivity)getActivity();

            // Give it cached data with sheet, if we have one.
            Station dbStation = activity.database.findStation(mark.code, true, true);

            // Only make requests if we don't have it locally. Otherwise use the local one
            if (dbStation != null && dbStation.details != null && dbStation.details.found) {
                Logger.debug("DatasheetViewFragment", "displaySheetFor()", "Displaying station from database.");
                updateMark(dbStation);
            } else {
                // Nothing in the cache, so call the API and get the datasheet. This will call
                // showSheet() when it completes.
                Logger.debug("DatasheetViewFragment", "displaySheetFor()", "Displaying station from NGS.");
                // The station is set before the request, so that onSuccess can copy its source and
                // flag, and so the menu works while the download runs. Only the header can be
                // filled now; the sheet follows when the reply arrives.
                station = mark;
                loadStationSummaryView();
                refreshSheetFromNGS(mark.code);
            }
        }
        Logger.exit("DatasheetViewFragment","displaySheetFor()");
    }

    /**
     * Like onConfigurationChanged, onResume, onStart and onStop, this override only logs around
     * the superclass call.
     */
    @Override
    public void onAttach(Activity activity) {
        Logger.enter("DatasheetViewFragment","onAttach()");
        super.onAttach(activity);
        Logger.exit("DatasheetViewFragment","onAttach()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.enter("DatasheetViewFragment","onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        Logger.exit("DatasheetViewFragment","onConfigurationChanged()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.enter("DatasheetViewFragment","onCreate()");
        // Without this call, the framework never calls onCreateOptionsMenu for this fragment.
        super.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        Logger.exit("DatasheetViewFragment","onCreate()");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.enter("DatasheetViewFragment","onCreateOptionsMenu()");
        // Adds the sheet menu items whose ids onOptionsItemSelected handles.
        inflater.inflate(R.menu.sheetfrag_options, menu);
        super.onCreateOptionsMenu(menu, inflater);
        Logger.exit("DatasheetViewFragment","onCreateOptionsMenu()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.enter("DatasheetViewFragment","onCreateView()");

        // A view inflated on an earlier call is returned again, so the sheet and header already on
        // screen survive view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_datasheet, container, false);
        }

        // The no-sheet WebView is reloaded with the summary HTML each time the view is created,
        // whether or not a sheet is showing.
        WebView web = rootView.findViewById(R.id.datasheetview_nosheet);
        web.loadData(getString(R.string.datasheetview_nosheetsumm), "text/html", "UTF-8");

        Logger.exit("DatasheetViewFragment","onCreateView()");
        return rootView;
    }

    /**
     * Acts only while the fragment is added. Handled items return true, except share and unknown
     * ids, where the superclass result is returned. Every station action does nothing while
     * station is null.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        Logger.enter("DatasheetViewFragment","onOptionsItemSelected()");

        if (isAdded()) {
            switch (item.getItemId()) {
                // Downloads the sheet again even if a found copy is on screen. onSuccess then
                // replaces station with the downloaded copy.
                case R.id.mnusheet_refresh:
                    if (station != null) {
                        refreshSheetFromNGS(station.code);
                    }
                    break;

                case R.id.mnusheet_lognotes:
                    if (station != null) {
                        Intent goLogNotes = new Intent(getActivity(), LogNotesActivity.class);
                        // The station code goes to the log notes screen under the extra key "PID".
                        goLogNotes.putExtra("PID", station.code);
                        startActivity(goLogNotes);
                    }
                    break;

                case R.id.mnusheet_photo:
                    if (station != null) {
                        Intent goCamera = new Intent(getActivity(), CameraActivity.class);
                        // The camera screen receives the code under "PID" and the description
                        // under "DESIG".
                        goCamera.putExtra("PID", station.code);
                        goCamera.putExtra("DESIG", station.description);
                        startActivity(goCamera);
                    }
                    break;

                case R.id.mnusheet_viewgc:
                    if (station != null) {
                        // Open raw HTML browsing
                        try {
                            // The URL comes from a settings template with the station code filled
                            // in. Failing to start a viewer, such as when no app handles
                            // ACTION_VIEW, is caught and reported with a toast.
                            String url = AppSettings.getUrlGcPage(getActivity());
                            url = String.format(url, station.code);

                            Intent goViewOnGC = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(goViewOnGC);
                        } catch (Throwable ignored) {
                            Toast.makeText(getActivity(), "You must have a browser installed to access web pages.", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.mnusheet_viewonmap:
                    if (station != null) {
                        // Centers the map on the station at zoom 17, opens its info window, then
                        // switches the host to page 0.
                        MainActivity activity = (MainActivity) getActivity();
                        activity.getMapViewFragment().setMapCenter(station.location, 17);
                        activity.getMapViewFragment().openInfoWindowFor(station.code);
                        activity.setActivePage(0);
                    }
                    break;

                case R.id.mnusheet_share:
                    if (station != null) {
                        try {
                            // Builds CRLF-separated text: a header line, then "[code]
                            // description", then the datasheet URL, then a separator and the
                            // primary text. The primary text has tags removed by a non-greedy
                            // pattern; for example, "<b>PID</b> text" becomes "PID text".
                            String txt = "Station Details:\r\n";
                            txt += "[" + station.code + "] " + station.description + "\r\n";
                            txt += String.format(AppSettings.getUrlNgsDatasheet(getActivity()), station.code) + "\r\n";

                            if (station.details != null) {
                                // Strip HTML tags from the text
                                String plainText = station.details.getPrimaryText().replaceAll("\\<.*?\\>", "");

                                txt += "---\r\n";
                                txt += plainText + "\r\n";
                            }

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
                            sendIntent.setType("text/html");
                            startActivity(sendIntent);
                        } catch (Throwable th) {
                            Toast.makeText(getActivity(), "Could not talk to OS to share datasheet.", Toast.LENGTH_LONG).show();
                            Logger.errorWithCause("DatasheetViewFragment", "onOptionsItemSelected()", "Could not fire share intent.", th);
                        }
                    }
                    success = super.onOptionsItemSelected(item);
                    break;

                case R.id.mnusheet_track:
                    if (station != null) {
                        try {
                            // Sends latitude and longitude to an external tracker app. Elevation
                            // is a boxed Float and is added only when not null. If no app handles
                            // the intent, the failure is caught and a toast explains it.
                            Intent goViewOnTrack = new Intent("com.google.android.radar.SHOW_RADAR");
                            goViewOnTrack.putExtra("latitude", station.location.latitude);
                            goViewOnTrack.putExtra("longitude", station.location.longitude);

                            Float elevation = station.elevation;
                            if (elevation != null) {
                                goViewOnTrack.putExtra("elevation", elevation);
                            }

                            startActivity(goViewOnTrack);
                        } catch (Throwable ignored) {
                            Toast.makeText(getActivity(), "You meed to have a GPS Tracker installed, like \"GPS Status\".", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.mnuHelp:
                    ((MainActivity) getActivity()).showHelp(HelpDialog.HelpScreen.Sheet);
                    break;

                default:
                    success = super.onOptionsItemSelected(item);
                    break;
            }
        }

        Logger.exit("DatasheetViewFragment","onOptionsItemSelected()");
        return success;
    }

    /**
     * Only logs around the superclass call, like onStart and onStop below.
     */
    @Override
    public void onResume() {
        Logger.enter("DatasheetViewFragment","onResume()");
        super.onResume();
        Logger.exit("DatasheetViewFragment","onResume()");
    }

    @Override
    public void onStart() {
        Logger.enter("DatasheetViewFragment","onStart()");
        super.onStart();
        Logger.exit("DatasheetViewFragment","onStart()");
    }

    @Override
    public void onStop() {
        Logger.enter("DatasheetViewFragment","onStop()");
        super.onStop();
        Logger.exit("DatasheetViewFragment","onStop()");
    }
}

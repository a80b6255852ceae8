/*
 * Shows one of several station lists in a single ListView, with a spinner choosing the source:
 * stations from the map, offline stations, or found stations. Offline and found lists come from
 * files picked in a file chooser. Each file is read on a background thread, first as GPX and then
 * as a DAT file if the XML does not parse; the old rows in the activity's database are replaced
 * and the activity is asked to refresh. setFoundStations and setOfflineStations hand lists back to
 * the UI thread, where they are sorted, wrapped in adapters and shown if their source is selected,
 * and the progress dialog is closed. Tapping a row opens its datasheet; a long press opens a
 * context menu of station actions.
 */
package com.sylevel.bmmaps.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.sylevel.bmmaps.AppSettings;
import com.sylevel.bmmaps.CameraActivity;
import com.sylevel.bmmaps.LogNotesActivity;
import com.sylevel.bmmaps.MainActivity;
import com.sylevel.bmmaps.R;
import com.sylevel.bmmaps.classes.DatFileReader;
import com.sylevel.bmmaps.classes.FileUtilities;
import com.sylevel.bmmaps.classes.GpxReader;
import com.sylevel.bmmaps.classes.Logger;
import com.sylevel.bmmaps.classes.Station;
import com.sylevel.bmmaps.classes.StationListAdapter;
import com.sylevel.bmmaps.help.HelpDialog;
import com.sylevel.bmmaps.dialogs.FileChooserDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class StationsListFragment extends Fragment {
    // Constants
    private static final int TRACK_ID = Menu.FIRST + 2;
    private static final int VIEW_DATASHEET_ID = Menu.FIRST;
    private static final int VIEW_ON_MAP_ID = Menu.FIRST + 1;
    private static final int LOG_NOTES_ID = Menu.FIRST + 4;
    private static final int VIEW_ON_GC_ID = Menu.FIRST + 5;
    private static final int PHOTOGRAPH_ID = Menu.FIRST + 3;

    // State Data
    private MainActivity mainActivity;
    /**
     * Created in onCreate on the UI thread, so work posted through it runs there; it is handed to
     * the file readers along with the progress dialog.
     */
    private Handler handler;
    /**
     * Inflated once and kept, so a later onCreateView returns the same view tree with the adapters
     * already in place.
     */
    private View rootView;
    /**
     * Shared between loadStationFile, the loader thread that passes it to the readers, and
     * applyFoundStations/applyOfflineStations, which are the only places it is dismissed.
     */
    private ProgressDialog progressDialog;
    /**
     * The most recently opened chooser; the file listeners dismiss it before loading starts.
     */
    private FileChooserDialog fileChooserDialog;

    // UI Event Listeners
    private final AdapterView.OnItemClickListener listItemClickListener = this::onStationItemClick;

    // UI Data
    private StationListAdapter mapAdapter = null;
    /**
     * Each adapter stays null until its list is first delivered, and selecting that source before
     * then gives the ListView a null adapter, so it shows no rows.
     */
    private StationListAdapter offlineAdapter = null;
    private StationListAdapter foundAdapter = null;

    // Menu control handler
    private final AdapterView.OnItemSelectedListener sourceSelectedListener = new AdapterView.OnItemSelectedListener() {
        // Spinner positions map to sources as 0 = map, 1 = offline, 2 = found; position 3 also
        // shows the found list.
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Logger.enter("StationsListFragment", "onViewSelected.onItemSelected()");

            ListView lstStations = rootView.findViewById(R.id.lstStations);

            switch (position) {
                case 0:
                    lstStations.setAdapter(mapAdapter);
                    break;
                case 1:
                    // Offline and found lists are only shown when both checks pass; isPurPre1 is
                    // evaluated only if ensureUpgraded returns true.
                    if (mainActivity.ensureUpgraded() && AppSettings.isPurPre1(mainActivity)) {
                        lstStations.setAdapter(offlineAdapter);
                    } else {
                        ((Spinner)rootView.findViewById(R.id.spnStationLibrary)).setSelection(0);
                    }
                    break;
                case 2:
                    if (mainActivity.ensureUpgraded() && AppSettings.isPurPre1(mainActivity)) {
                        lstStations.setAdapter(foundAdapter);
                    } else {
                        ((Spinner)rootView.findViewById(R.id.spnStationLibrary)).setSelection(0);
                    }
                    break;
                case 3:
                    lstStations.setAdapter(foundAdapter);
                    break;
            }

            // Causes onPrepareOptionsMenu to run again, so the load and clear items match the
            // source just chosen.
            getActivity().invalidateOptionsMenu();
            Logger.exit("StationsListFragment", "onViewSelected.onItemSelected()");
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Nothing to do.
        }
    };

    // Methods
    private void onStationItemClick(AdapterView parent, View view, int position, long id) {
        // The station comes from whichever adapter is currently on the list, so a tap resolves
        // against the visible source.
        Logger.enter("StationsListFragment", "onListItemSelected.onItemClick()");

        // Work out which station was clicked.
        Station station = (Station)parent.getAdapter().getItem(position);
        // Use the interface to send this to the parent activity.
        ((MainActivity)getActivity()).getDatasheetFragment().displaySheetFor(station);
        ((MainActivity)getActivity()).setActivePage(2);

        Logger.exit("StationsListFragment", "onListItemSelected.onItemClick()");
    }

    /**
     * Runs on the UI thread via setFoundStations. The caller's list is sorted in place by station
     * code before it is copied into the adapter's array.
     */
    private void applyFoundStations(ArrayList<Station> stations) {
        Logger.enter("StationsListFragment", "setFoundStations().Runnable.run()");

        Collections.sort(stations, new Station.CodeComparator());
        foundAdapter = new StationListAdapter(getActivity(), R.layout.listview_stationmarker, stations.toArray(new Station[] {}));

        Spinner spnStationLibrary = rootView.findViewById(R.id.spnStationLibrary);
        // The new adapter is stored in every case but only put on the list when the found source
        // (position 2) is selected; otherwise it waits for the spinner listener.
        if (spnStationLibrary.getSelectedItemPosition() == 2) {
            ListView lstStations = rootView.findViewById(R.id.lstStations);
            lstStations.setAdapter(foundAdapter);
        }

        // The dialog is closed only if one was created and is still showing, so a list delivered
        // without a file load is also handled.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        ((MainActivity)getActivity()).hideProgress();

        Logger.exit("StationsListFragment", "setFoundStations().Runnable.run()");
    }

    /**
     * Mirror of applyFoundStations for the offline source, which is position 1 in the spinner.
     */
    private void applyOfflineStations(ArrayList<Station> stations) {
        Logger.enter("StationsListFragment", "setOfflineStations().Runnable.run()");

        Collections.sort(stations, new Station.CodeComparator());
        offlineAdapter = new StationListAdapter(getActivity(), R.layout.listview_stationmarker, stations.toArray(new Station[] {}));

        Spinner spnStationLibrary = rootView.findViewById(R.id.spnStationLibrary);
        if (spnStationLibrary.getSelectedItemPosition() == 1) {
            ListView lstStations = rootView.findViewById(R.id.lstStations);
            lstStations.setAdapter(offlineAdapter);
        }

        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        ((MainActivity)getActivity()).hideProgress();

        Logger.exit("StationsListFragment", "setOfflineStations().Runnable.run()");
    }

    /**
     * May be called from any thread: the work is posted to rootView so the views are only touched
     * on the UI thread. rootView must already be inflated, or this throws.
     */
    public void setFoundStations(final ArrayList<Station> stations) {
        Logger.enter("StationsListFragment", "setFoundStations()");

        rootView.post(() -> applyFoundStations(stations));

        Logger.exit("StationsListFragment", "setFoundStations()");
    }

    public void setOfflineStations(final ArrayList<Station> stations) {
        Logger.enter("StationsListFragment", "setOfflineStations()");

        // Posted for the same reason as setFoundStations: callers may be on the loader thread,
        // and views may only be touched on the UI thread.
        rootView.post(() -> applyOfflineStations(stations));

        Logger.exit("StationsListFragment", "setOfflineStations()");
    }

    /**
     * Unlike the found and offline setters, this touches views directly, so it must be called on
     * the UI thread. A null map leaves the current map adapter untouched, while an empty map gives
     * an empty list.
     */
    public void setMapStations(final HashMap<String, Station> stationData) {
        Logger.enter("StationsListFragment", "setMapStations()");

        if (stationData != null) {
            // The rows come out in HashMap value order, which is not defined, and they are not
            // sorted, unlike the other two sources.
            Station[] mapStations = stationData.values().toArray(new Station[stationData.size()]);
            mapAdapter = new StationListAdapter(mainActivity, R.layout.listview_stationmarker, mapStations);

            Spinner spnStationLibrary = rootView.findViewById(R.id.spnStationLibrary);
            if (spnStationLibrary.getSelectedItemPosition() == 0) {
                ListView lstStations = rootView.findViewById(R.id.lstStations);
                lstStations.setAdapter(mapAdapter);
            }
        }

        Logger.exit("StationsListFragment", "setMapStations()");
    }

    // File Management
    private final FileChooserDialog.FileChooserListener foundFileListener = new FileChooserDialog.FileChooserListener() {
        @Override
        public void onFileSelected(Dialog source, File file) {
            // Loads the chosen file as found stations (isFoundStation = true).
            Logger.enter("StationsListFragment", "onFoundFileSelected.onFileSelected()");

            // The chooser is closed before loading so the progress dialog opened by
            // loadStationFile is not left behind it.
            fileChooserDialog.dismiss();

            // Read in the station data from the file.
            StationsListFragment.this.loadStationFile(file, true);

            Logger.exit("StationsListFragment", "onFoundFileSelected.onFileSelected()");
        }

        // Naming a file has no effect for this chooser, which is set up only to select existing
        // files.
        @Override
        public void onFileNamed(Dialog source, File folder, String name) {
        }
    };

    private final FileChooserDialog.FileChooserListener offlineFileListener = new FileChooserDialog.FileChooserListener() {
        @Override
        public void onFileSelected(Dialog source, File file) {
            // Loads the chosen file as offline stations (isFoundStation = false).
            Logger.enter("StationsListFragment", "onOfflineFileSelected.onFileSelected()");

            fileChooserDialog.dismiss();

            // Read in the station data from the file.
            StationsListFragment.this.loadStationFile(file, false);

            Logger.exit("StationsListFragment", "onOfflineFileSelected.onFileSelected()");
        }

        @Override
        public void onFileNamed(Dialog source, File folder, String name) {
        }
    };

    /**
     * Runs on the UI thread: it shows a progress dialog that cannot be cancelled and then starts
     * the loader thread. The dialog stays up until applyFoundStations or applyOfflineStations
     * dismisses it.
     */
    private void loadStationFile(final File file, final boolean isFoundStation) {
        Logger.enter("StationsListFragment", "loadGPXFile()");

        final String message = getString(R.string.stationlist_fileload);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.stationlist_fileload_title));
        // The message template is filled with 0 as the starting count.
        progressDialog.setMessage(String.format(message, 0));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIcon(R.drawable.mapmarker_color_blue);
        progressDialog.show();

        // Launch the data loader on a separate thread so that UI isn't locked while it runs.
        new Thread(() -> readStationFile(isFoundStation, file)).start();

        Logger.exit("StationsListFragment", "loadGPXFile()");
    }

    /**
     * Runs on the loader thread. The old stations of the chosen kind are deleted before the file
     * is read, so a file that fails to parse still leaves that kind empty.
     */
    private void readStationFile(boolean isFoundStation, File file) {
        Logger.enter("StationsListFragment", "loadGPXFile().Runnable.run()");

        // Import the data.
        MainActivity mainActivity = (MainActivity)getActivity();

        // Clear out old stations
        Logger.debug("StationsListFragment", "loadGPXFile().Runnable.run()", "Deleting all stations from database...");
        // Found and offline stations are kept apart, so loading one kind never clears the other.
        int removeCount = isFoundStation ? mainActivity.database.deleteFoundStations() : mainActivity.database.deleteOfflineStations();
        Logger.debug("StationsListFragment", "loadGPXFile().Runnable.run()", removeCount + " stations removed.");

        ArrayList<Station> stationData = new ArrayList<>();

        // Try reading in the GPX file.
        try {
            GpxReader reader = new GpxReader(file.getAbsolutePath(), mainActivity);
            // If an IOException is thrown, stationData stays the empty list created above and the
            // DAT reader is not tried.
            stationData = reader.readFile(handler, progressDialog, Integer.MAX_VALUE);
        } catch (IOException e) {
            Logger.errorWithCause("StationsListFragment", "loadGPXFile().Runnable.run()", "Could not open file.", e);
        } catch (XmlPullParserException e) {
            // Only an XML parse error leads to the DAT reader, on the same file path with the same
            // handler and dialog.
            Logger.errorWithCause("StationsListFragment", "loadGPXFile().Runnable.run()", "Error in XML document. Trying DAT reader.", e);

            try {
                DatFileReader reader = new DatFileReader(file.getAbsolutePath(), mainActivity);
                stationData = reader.readFile(handler, progressDialog, Integer.MAX_VALUE);
            } catch (Throwable exc) {
                // Anything thrown by the DAT reader is logged and swallowed, leaving stationData
                // empty.
                Logger.errorWithCause("StationsListFragment", "loadGPXFile().Runnable.run()", "Error in DAT document. Aborting.", exc);
            }
        }

        // The activity taken at the start is used to the end: if the fragment was detached while
        // the file was read, getActivity() is null by now.
        if (isFoundStation) {
            mainActivity.database.insertFoundStations(stationData);
            // The loaded flag is true only if at least one station was read: a file yielding 0
            // stations stores nothing and sets it to false.
            AppSettings.setFoundFileLoaded(mainActivity, stationData.size() > 0);
            mainActivity.refreshFoundStationsFromDB();
        } else {
            mainActivity.database.insertOfflineStations(stationData);
            AppSettings.setOfflineFileLoaded(mainActivity, stationData.size() > 0);
            mainActivity.refreshOfflineStationsFromDB();
        }
    }

    // Overridden android.app.Fragment
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lifecycle overrides here only forward to the superclass, apart from logging.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.enter("StationsListFragment", "onAttach()");
        super.onAttach(activity);
        Logger.exit("StationsListFragment", "onAttach()");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Logger.enter("StationsListFragment", "onContextItemSelected()");

        // Get the station.
        int index = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
        ListView stationList = rootView.findViewById(R.id.lstStations);
        Station station = (Station)stationList.getAdapter().getItem(index);

        switch (item.getItemId()) {
            case TRACK_ID:
                try {
                    // Sends the location as latitude/longitude extras to any app handling this
                    // action; elevation is added only when the station has one.
                    Intent intent = new Intent("com.google.android.radar.SHOW_RADAR");
                    intent.putExtra("latitude", station.location.latitude);
                    intent.putExtra("longitude", station.location.longitude);
                    if (station.elevation != null) intent.putExtra("elevation", station.elevation);
                    startActivity(intent);
                } catch (Throwable e) {
                    Logger.errorWithCause("StationsListFragment", "onContextItemSelected()", "Trying to launch Tracking Intent.", e);
                    Toast.makeText(getActivity(), "You have no app installed to handle SHOW_RADAR intent.", Toast.LENGTH_LONG).show();
                }
                break;
            case VIEW_DATASHEET_ID:
                MainActivity mainActivity = (MainActivity) getActivity();
                // Page 2 is the datasheet page, as in onStationItemClick; the sheet is filled
                // before switching to it.
                mainActivity.getDatasheetFragment().displaySheetFor(station);
                mainActivity.setActivePage(2);
                break;
            case VIEW_ON_MAP_ID:
                mainActivity = (MainActivity) getActivity();
                // Centres the map on the station at zoom level 17 and opens its info window, then
                // shows page 0.
                mainActivity.getMapViewFragment().setMapCenter(station.location, 17);
                mainActivity.getMapViewFragment().openInfoWindowFor(station.code);
                mainActivity.setActivePage(0);
                break;
            case PHOTOGRAPH_ID:
                Intent intent = new Intent(getActivity(), CameraActivity.class);
                // The camera and notes screens receive the station code under "PID"; the camera
                // also receives the description under "DESIG".
                intent.putExtra("PID", station.code);
                intent.putExtra("DESIG", station.description);
                startActivity(intent);
                break;
            case LOG_NOTES_ID:
                intent = new Intent(getActivity(), LogNotesActivity.class);
                intent.putExtra("PID", station.code);
                startActivity(intent);
                break;
            case VIEW_ON_GC_ID:
                try {
                    // The URL template from settings is filled with String.format, with the
                    // station code as its argument.
                    String url = String.format(AppSettings.getUrlGcPage(getActivity()), station.code);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Throwable e) {
                    Logger.errorWithCause("StationsListFragment", "onContextItemSelected()", "Trying to launch Web Intent.", e);
                    Toast.makeText(getActivity(), "You have no app installed to handle web addresses!", Toast.LENGTH_LONG).show();
                }
                break;
        }

        Logger.exit("StationsListFragment", "onContextItemSelected()");
        // Returns true for every item, so the selection is always treated as handled here.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.enter("StationsListFragment", "onCreate()");

        // Options menu is requested so onCreateOptionsMenu and onPrepareOptionsMenu are called for
        // this fragment.
        super.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // The activity is cached here and used later by the spinner listener, setMapStations and
        // onOptionsItemSelected.
        mainActivity = (MainActivity) getActivity();
        handler = new Handler();
        Logger.exit("StationsListFragment", "onCreate()");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        Logger.enter("StationsListFragment", "onCreateContextMenu()");

        // Only lstStations is registered for a context menu (in onCreateView), so the view can be
        // cast to ListView.
        ListView lstStations = (ListView)view;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        Station station = (Station)lstStations.getItemAtPosition(info.position);
        menu.setHeaderTitle(station.code);
        menu.setHeaderIcon(station.getIconResource());

        // Display order, set by the third argument, is datasheet, photograph, log notes, map,
        // track, then the web page.
        MenuItem mnuDatasheet = menu.add(0, VIEW_DATASHEET_ID, 1, this.getString(R.string.menu_datasheet));
        mnuDatasheet.setIcon(R.drawable.ic_menu_sort_by_size);
        mnuDatasheet.setTitleCondensed(this.getString(R.string.menu_datasheet_c));

        MenuItem mnuViewMap = menu.add(0, VIEW_ON_MAP_ID, 4, this.getString(R.string.menu_viewmap));
        mnuViewMap.setIcon(R.drawable.ic_menu_mapmode);
        mnuViewMap.setTitleCondensed(this.getString(R.string.menu_viewmap_c));

        MenuItem mnuTrackTo = menu.add(0, TRACK_ID, 5, this.getString(R.string.menu_trackto));
        mnuTrackTo.setIcon(R.drawable.ic_menu_goto);
        mnuTrackTo.setTitleCondensed(this.getString(R.string.menu_trackto_c));

        MenuItem mnuPhotograph = menu.add(0, PHOTOGRAPH_ID, 2, this.getString(R.string.menu_photograph));
        mnuPhotograph.setIcon(R.drawable.ic_menu_camera);
        mnuPhotograph.setTitleCondensed(this.getString(R.string.menu_photograph_c));

        MenuItem mnuLogNotes = menu.add(0, LOG_NOTES_ID, 3, this.getString(R.string.menu_lognotes));
        mnuLogNotes.setIcon(R.drawable.ic_menu_compose);
        mnuLogNotes.setTitleCondensed(this.getString(R.string.menu_lognotes_c));

        MenuItem mnuViewGc = menu.add(0, VIEW_ON_GC_ID, 6, this.getString(R.string.menu_viewgc));
        mnuViewGc.setIcon(R.drawable.ic_menu_emoticons);
        mnuViewGc.setTitleCondensed(this.getString(R.string.menu_viewgc_c));

        Logger.exit("StationsListFragment", "onCreateContextMenu()");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.enter("StationsListFragment", "onCreateOptionsMenu()");

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.listfrag_options, menu);

        Logger.exit("StationsListFragment", "onCreateOptionsMenu()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.enter("StationsListFragment", "onCreateView()");

        // Inflation happens only the first time; on later calls the kept view is reused and its
        // listeners are attached again.
        if (rootView == null) {
            // Load the layout.
            rootView = inflater.inflate(R.layout.fragment_stations, container, false);
        }

        Spinner spinner = rootView.findViewById(R.id.spnStationLibrary);
        // Both lookups are null-checked, so a layout without the spinner or list still returns a
        // view.
        if (spinner != null) spinner.setOnItemSelectedListener(sourceSelectedListener);

        // Attach an event handler to the ListView.
        ListView lstStations = rootView.findViewById(R.id.lstStations);
        if (lstStations != null) {
            lstStations.setOnItemClickListener(listItemClickListener);
            // Registering lets a long press on a row reach onCreateContextMenu and then
            // onContextItemSelected.
            this.registerForContextMenu(lstStations);
        }

        Logger.exit("StationsListFragment", "onCreateView()");
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.enter("StationsListFragment", "onOptionsItemSelected()");

        switch (item.getItemId()) {
            case R.id.mnuHelp:
                mainActivity.showHelp(HelpDialog.HelpScreen.List);
                break;
            case R.id.mnuFoundLoadFile:
                // Loading needs both checks; if either fails, nothing opens.
                if (mainActivity.ensureUpgraded() && AppSettings.isPurPre1(mainActivity)) {
                    // The chooser starts in the app's data directory and lists only files, without
                    // hidden entries or folders, with files selectable; its listener decides
                    // whether the file loads as found or offline stations.
                    fileChooserDialog = new FileChooserDialog(getActivity());
                    fileChooserDialog.setStartDirectory(FileUtilities.getBenchmapDirectory(getActivity()));
                    fileChooserDialog.setShowHidden(false);
                    fileChooserDialog.setShowFolders(false);
                    fileChooserDialog.setShowFiles(true);
                    fileChooserDialog.setFilesSelectable(true);
                    fileChooserDialog.setListener(foundFileListener);
                    fileChooserDialog.show();
                }
                break;
            case R.id.mnuFoundClearFile:
                // Clears found stations from the database, asks the activity to refresh the found
                // list, then marks no found file as loaded.
                if (mainActivity.ensureUpgraded() && AppSettings.isPurPre1(mainActivity)) {
                    ((MainActivity)getActivity()).database.deleteFoundStations();
                    ((MainActivity)getActivity()).refreshFoundStationsFromDB();
                    AppSettings.setFoundFileLoaded(getActivity(), false);
                }
                break;
            case R.id.mnuListFrag_ClearAPI:
                ((MainActivity)getActivity()).getMapViewFragment().clearApiStations();
                setMapStations(new HashMap<String, Station>());
                break;
            case R.id.mnuOfflineLoadFile:
                if (mainActivity.ensureUpgraded() && AppSettings.isPurPre1(mainActivity)) {
                    fileChooserDialog = new FileChooserDialog(getActivity());
                    fileChooserDialog.setStartDirectory(FileUtilities.getBenchmapDirectory(getActivity()));
                    fileChooserDialog.setShowHidden(false);
                    fileChooserDialog.setShowFolders(false);
                    fileChooserDialog.setShowFiles(true);
                    fileChooserDialog.setFilesSelectable(true);
                    fileChooserDialog.setListener(offlineFileListener);
                    fileChooserDialog.show();
                }
                break;
            case R.id.mnuOfflineClearFile:
                if (mainActivity.ensureUpgraded() && AppSettings.isPurPre1(mainActivity)) {
                    ((MainActivity)getActivity()).database.deleteOfflineStations();
                    ((MainActivity)getActivity()).refreshOfflineStationsFromDB();
                    AppSettings.setOfflineFileLoaded(getActivity(), false);
                }
                break;
        }

        Logger.exit("StationsListFragment", "onOptionsItemSelected()");
        // Returns true for every item, including ids not handled above.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Logger.enter("StationsListFragment", "onPrepareOptionsMenu()");

        super.onPrepareOptionsMenu(menu);

        // The selected item is compared by text with the source array, so this only works if the
        // spinner's entries are those strings, in the same order as its positions.
        Spinner spnStationLibrary = rootView.findViewById(R.id.spnStationLibrary);
        String selected = (String)spnStationLibrary.getSelectedItem();
        String[] options = getResources().getStringArray(R.array.stationlist_source_array);

        // The map source only offers clearing map stations; the offline and found sources offer
        // only their own load and clear items; the fourth entry hides all five.
        if (selected.equals(options[0])) {
            // findItem returns null if an id is missing from listfrag_options, which would throw
            // here.
            menu.findItem(R.id.mnuFoundClearFile).setVisible(false);
            menu.findItem(R.id.mnuFoundLoadFile).setVisible(false);
            menu.findItem(R.id.mnuOfflineClearFile).setVisible(false);
            menu.findItem(R.id.mnuOfflineLoadFile).setVisible(false);
            menu.findItem(R.id.mnuListFrag_ClearAPI).setVisible(true);
        } else if (selected.equals(options[1])) {
            menu.findItem(R.id.mnuFoundClearFile).setVisible(false);
            menu.findItem(R.id.mnuFoundLoadFile).setVisible(false);
            menu.findItem(R.id.mnuOfflineClearFile).setVisible(true);
            menu.findItem(R.id.mnuOfflineLoadFile).setVisible(true);
            menu.findItem(R.id.mnuListFrag_ClearAPI).setVisible(false);
        } else if (selected.equals(options[2])) {
            menu.findItem(R.id.mnuFoundClearFile).setVisible(true);
            menu.findItem(R.id.mnuFoundLoadFile).setVisible(true);
            menu.findItem(R.id.mnuOfflineClearFile).setVisible(false);
            menu.findItem(R.id.mnuOfflineLoadFile).setVisible(false);
            menu.findItem(R.id.mnuListFrag_ClearAPI).setVisible(false);
        } else if (selected.equals(options[3])) {
            menu.findItem(R.id.mnuFoundClearFile).setVisible(false);
            menu.findItem(R.id.mnuFoundLoadFile).setVisible(false);
            menu.findItem(R.id.mnuOfflineClearFile).setVisible(false);
            menu.findItem(R.id.mnuOfflineLoadFile).setVisible(false);
            menu.findItem(R.id.mnuListFrag_ClearAPI).setVisible(false);
        }

        Logger.exit("StationsListFragment", "onPrepareOptionsMenu()");
    }

    @Override
    public void onResume() {
        Logger.enter("StationsListFragment", "onResume()");
        super.onResume();
        Logger.exit("StationsListFragment", "onResume()");
    }

    @Override
    public void onStart() {
        Logger.enter("StationsListFragment", "onStart()");
        super.onStart();

        // Build a label for the found data option, if we have a file; it is not applied.
        if (AppSettings.isFoundFileLoaded(getActivity())) {
            // Index 2 is the found-stations entry, matching position 2 in sourceSelectedListener.
            Spinner spnStationLibrary = rootView.findViewById(R.id.spnStationLibrary);
            if (spnStationLibrary != null) {
                Object prevItem = spnStationLibrary.getAdapter().getItem(2);
                prevItem = prevItem + " (filename.ext)";
            }
        }

        Logger.exit("StationsListFragment", "onStart()");
    }

    @Override
    public void onStop() {
        Logger.enter("StationsListFragment", "onStop()");
        super.onStop();
        Logger.exit("StationsListFragment", "onStop()");
    }
}

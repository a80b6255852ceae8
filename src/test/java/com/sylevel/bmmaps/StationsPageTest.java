/*
 * Drives the Stations page of a launched MainActivity under Robolectric. It selects entries of the
 * page's source spinner, reads the options menu each source prepares, taps rows and chooses
 * context menu items. The helpers share one path: launchWithFoundFile loads stations.gpx into
 * source 2 through TestApp, contextItem long-presses a row and clicks the matching entry of the
 * latest dialog, and shownSheet reads the PID off the visible datasheet fragment. Robolectric does
 * not run activities that are started; the tests read the intents the shadow activity records, in
 * the order they were started.
 */
package com.sylevel.bmmaps;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Stations page: its sources, options menu, station taps and context menu. */
@RunWith(RobolectricTestRunner.class)
public class StationsPageTest {

    private static MainActivity launchWithFoundFile() throws Exception {
        MainActivity activity = TestApp.launch();
        // purPre1 is set before the spinner moves to entry 2, so the page opens with that setting
        // already in place.
        AppSettings.setPurPre1(activity, true);
        TestApp.showSource(activity, 2);
        // TestApp waits here until the loading progress dialog closes, so the list is filled when
        // this method returns.
        TestApp.loadStationFile(activity, R.id.mnuFoundLoadFile, "stations.gpx");
        return activity;
    }

    private static String shownSheet(MainActivity activity) {
        // Fails rather than reading a stale PID when the tap did not bring up the datasheet
        // fragment.
        assertTrue(activity.getDatasheetFragment().isVisible());
        return ((TextView) activity.findViewById(R.id.datasheetfrag_pid)).getText().toString();
    }

    /** Long-presses the station's row and picks the context menu item with the given title. */
    private static void contextItem(MainActivity activity, int row, int titleId) {
        ListView list = activity.findViewById(R.id.lstStations);
        // getChildAt counts from the first visible row, so row must be on screen; a false return
        // means no context menu was built for that child.
        assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every entry whose title matches is clicked; if none matches, nothing happens and only
        // the caller's later assertions fail.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(activity.getString(titleId))) {
                items.performItemClick(null, i, i);
            }
        }
        // Runs the posted work so the chosen action has taken effect before the caller checks it.
        TestApp.idle();
    }

    @Test
    public void foundSourceListsItsStationsAndOpensTheirDatasheets() throws Exception {
        MainActivity activity = launchWithFoundFile();

        // With the found-file source shown, its load and clear items are visible while the
        // offline-file and API-clear items are hidden.
        Menu menu = TestApp.optionsMenu(activity);
        assertTrue(menu.findItem(R.id.mnuFoundLoadFile).isVisible());
        assertTrue(menu.findItem(R.id.mnuFoundClearFile).isVisible());
        assertFalse(menu.findItem(R.id.mnuOfflineLoadFile).isVisible());
        assertFalse(menu.findItem(R.id.mnuListFrag_ClearAPI).isVisible());

        ListView list = activity.findViewById(R.id.lstStations);
        // Row 1 is TT1001 here, while GpxReaderTest reads TT1001 first and TT1000 last, so the
        // page's row order differs from the reader's order.
        list.performItemClick(list.getChildAt(1), 1, 1);
        TestApp.idle();
        assertEquals("TT1001", shownSheet(activity));
    }

    @Test
    public void refusedSourceSnapsBackToTheMapList() {
        MainActivity activity = TestApp.launch();

        // Entry 1 is refused: an Upgrade fragment is added, the spinner returns to entry 0, and
        // the menu then shows the API clear item and hides the offline load item.
        TestApp.showSource(activity, 1);

        assertNotNull(activity.getFragmentManager().findFragmentByTag("Upgrade"));
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spnStationLibrary)).getSelectedItemPosition());
        Menu menu = TestApp.optionsMenu(activity);
        assertTrue(menu.findItem(R.id.mnuListFrag_ClearAPI).isVisible());
        assertFalse(menu.findItem(R.id.mnuOfflineLoadFile).isVisible());
    }

    @Test
    public void contextMenuItems() throws Exception {
        MainActivity activity = launchWithFoundFile();
        // The shadow keeps each intent passed to startActivity; each getNextStartedActivity below
        // takes the one the preceding menu choice started.
        ShadowActivity shadow = shadowOf(activity);

        contextItem(activity, 0, R.string.menu_datasheet);
        assertEquals("TT1000", shownSheet(activity));

        // The datasheet tap left the Stations page, so it is reopened before the next long-press;
        // the same is done after View map.
        TestApp.showSource(activity, 2);
        contextItem(activity, 1, R.string.menu_viewmap);
        GoogleMap map = TestApp.map(activity);
        assertTrue(activity.getMapViewFragment().isVisible());
        // The camera must be centred exactly (delta 0) on the station's coordinates at zoom 17,
        // with the info window showing its PID.
        LatLng target = map.getCameraPosition().target;
        assertEquals(39.2, target.latitude, 0);
        assertEquals(-77.2, target.longitude, 0);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
        assertEquals("TT1001", ((TextView) map.getInfoWindowView().findViewById(R.id.mapballoon_pid)).getText().toString());

        TestApp.showSource(activity, 2);
        // The radar intent carries latitude and longitude only; no elevation extra is put for this
        // station.
        contextItem(activity, 1, R.string.menu_trackto);
        Intent track = shadow.getNextStartedActivity();
        assertEquals("com.google.android.radar.SHOW_RADAR", track.getAction());
        assertEquals(39.2, track.getDoubleExtra("latitude", 0), 0);
        assertEquals(-77.2, track.getDoubleExtra("longitude", 0), 0);
        assertFalse(track.hasExtra("elevation"));

        // No showSource is needed here: starting an activity under Robolectric leaves the Stations
        // page as it was, so the list can be long-pressed again.
        contextItem(activity, 1, R.string.menu_photograph);
        Intent camera = shadow.getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // DESIG carries the station's description.
        assertEquals("TT1001", camera.getStringExtra("PID"));
        assertEquals("RIVER BEND", camera.getStringExtra("DESIG"));

        contextItem(activity, 1, R.string.menu_lognotes);
        Intent notes = shadow.getNextStartedActivity();
        assertEquals(LogNotesActivity.class.getName(), notes.getComponent().getClassName());
        assertEquals("TT1001", notes.getStringExtra("PID"));

        // The configured page address has its %s replaced by the PID to form the URI that is
        // viewed.
        AppSettings.setUrlGcPage(activity, "https://example.org/mark?pid=%s");
        contextItem(activity, 1, R.string.menu_viewgc);
        Intent web = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/mark?pid=TT1001", web.getDataString());
    }
}

/*
 * Checks the datasheet page: fetching a sheet from the service, showing it from the database,
 * refreshing it, showing error pages, and its menu actions. Stations come from a map refresh, as
 * in MapStationsTest, or are built by hand. Each wait polls shownSheet until the web view shows
 * the expected text.
 */
package com.sylevel.bmmaps;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sylevel.bmmaps.classes.Station;
import com.sylevel.bmmaps.fragments.DatasheetViewFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DatasheetPageTest {

    @BeforeClass
    public static void startServer() throws IOException {
        TestApp.startServer();
    }

    /** What the datasheet page's web view shows, decoded. */
    private static String shownSheet(MainActivity activity) {
        WebView web = activity.findViewById(R.id.datasheetview_webcontent);
        if (web.getVisibility() != View.VISIBLE || shadowOf(web).getLastLoadData() == null) return "";
        String data = shadowOf(web).getLastLoadData().data;
        return "base64".equals(shadowOf(web).getLastLoadData().encoding) ? new String(Base64.decode(data, Base64.DEFAULT)) : data;
    }

    /** Opens the station from the map's list, as a user does, and waits for its sheet. */
    private static void openFromMap(MainActivity activity, String pid) {
        // Takes the Station object that the map refresh put in stationsByName, so the station must
        // already be loaded. Page 2 is the datasheet page.
        activity.getDatasheetFragment().displaySheetFor(activity.stationsByName.get(pid));
        activity.setActivePage(2);
        TestApp.waitUntil(() -> shownSheet(activity).contains(pid));
    }

    private static MainActivity launchWithMapStations() {
        MainActivity activity = TestApp.launch();
        // Zoom 12 is close enough for a refresh, and the server's data has five stations in that
        // view.
        MapStationsTest.refreshAt(activity, 12);
        TestApp.waitUntil(() -> activity.stationsByName.size() == 5);
        return activity;
    }

    @Test
    public void sheetIsFetchedCachedAndRefreshed() throws IOException {
        MainActivity activity = launchWithMapStations();
        openFromMap(activity, "QX1001");
        // The two spaces inside the expected text are part of the sheet's text.
        assertTrue(shownSheet(activity).contains("QX1001  DESIGNATION -  CEDAR HOLLOW"));
        assertEquals("CEDAR HOLLOW", ((TextView) activity.findViewById(R.id.datasheetfrag_description)).getText().toString());
        Station cached = activity.database.findStation("QX1001", true, false);
        // details.found shows that fetching the sheet also stored it in the database.
        assertTrue(cached.details.found);

        // With the service gone, the sheet shown again comes from the database.
        openFromMap(activity, "QX1002");
        String url = AppSettings.getUrlNgsDatasheet(activity);
        // The service address now points at TestApp.closedPort(), so the next sheet can load only
        // from the database.
        AppSettings.setUrlNgsDatasheet(activity, "http://localhost:" + TestApp.closedPort() + "/datasheet?PID=%s");
        openFromMap(activity, "QX1001");

        // Refresh asks the service again.
        AppSettings.setUrlNgsDatasheet(activity, url);
        DatasheetViewFragment sheet = activity.getDatasheetFragment();
        sheet.onOptionsItemSelected(new RoboMenuItem(R.id.mnusheet_refresh));
        // Refresh shows the loading layout and clears the web view before the new fetch returns.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.datasheetview_layloading).getVisibility());
        assertEquals("", shownSheet(activity));
        TestApp.waitUntil(() -> shownSheet(activity).contains("QX1001"));
    }

    @Test
    public void unknownAndNonPublishedStationsShowTheirErrors() {
        MainActivity activity = TestApp.launch();
        // Stations built by hand carry only a code, so the page relies on the service's answer
        // alone.
        Station unknown = new Station();
        unknown.code = "ZZ9999";
        activity.getDatasheetFragment().displaySheetFor(unknown);
        TestApp.waitUntil(() -> shownSheet(activity).contains("could not be loaded"));

        Station nonPub = new Station();
        nonPub.code = "QX1007";
        activity.getDatasheetFragment().displaySheetFor(nonPub);
        TestApp.waitUntil(() -> shownSheet(activity).contains("not published"));
        String page = shownSheet(activity);
        String[] reasons = activity.getResources().getStringArray(R.array.datasheetview_nonpuberrorlist);
        // Each letter becomes an index into the reasons array: B is 1, E is 4 and C is 2. The page
        // must carry reasons 1 and 4 but not reason 2.
        assertTrue(page.contains(reasons['B' - 'A']) && page.contains(reasons['E' - 'A']));
        assertFalse(page.contains(reasons['C' - 'A']));
    }

    @Test
    public void menuItemsStartTheirScreensWithTheStation() {
        MainActivity activity = launchWithMapStations();
        openFromMap(activity, "QX1001");
        DatasheetViewFragment sheet = activity.getDatasheetFragment();
        // The shadow records each started activity in order, and getNextStartedActivity takes them
        // one at a time, so the checks below follow the same order as the menu choices.
        ShadowActivity shadow = shadowOf(activity);

        sheet.onOptionsItemSelected(new RoboMenuItem(R.id.mnusheet_share));
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("[QX1001] CEDAR HOLLOW"));

        sheet.onOptionsItemSelected(new RoboMenuItem(R.id.mnusheet_track));
        Intent track = shadow.getNextStartedActivity();
        assertEquals("com.google.android.radar.SHOW_RADAR", track.getAction());
        // The station's latitude must match within 0.001 degrees.
        assertEquals(39.0868, track.getDoubleExtra("latitude", 0), 0.001);

        sheet.onOptionsItemSelected(new RoboMenuItem(R.id.mnusheet_viewgc));
        Intent web = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().contains("QX1001"));

        sheet.onOptionsItemSelected(new RoboMenuItem(R.id.mnusheet_photo));
        Intent photo = shadow.getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), photo.getComponent().getClassName());
        // CameraActivity uses this DESIG extra in its title.
        assertEquals("CEDAR HOLLOW", photo.getStringExtra("DESIG"));

        sheet.onOptionsItemSelected(new RoboMenuItem(R.id.mnusheet_lognotes));
        Intent notes = shadow.getNextStartedActivity();
        assertEquals(LogNotesActivity.class.getName(), notes.getComponent().getClassName());
        assertEquals("QX1001", notes.getStringExtra("PID"));

        // This choice starts no activity. It switches to the map page, zooms to 17 and opens the
        // station's info window.
        sheet.onOptionsItemSelected(new RoboMenuItem(R.id.mnusheet_viewonmap));
        TestApp.idle();
        assertTrue(activity.getMapViewFragment().isVisible());
        assertEquals(17f, TestApp.map(activity).getCameraPosition().zoom, 0);
        assertNotNull(TestApp.map(activity).getInfoWindowView());
    }
}

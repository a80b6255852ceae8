/*
 * Checks the map's station refresh: loading the stations in view, refusing a refresh when zoomed
 * out, auto-refresh, a connection error, and the marker balloon. refreshAt moves the camera and
 * taps the status panel. Tests wait on stationsByName, which the refresh fills in the background.
 * The panel's icon is checked by the drawable resource it was made from.
 */
package com.sylevel.bmmaps;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapStationsTest {

    /**
     * Runs once before any test in the class, so every test shares the server TestApp starts.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        TestApp.startServer();
    }

    /** Centres the map on the stand-in server's stations and taps the refresh panel. */
    static void refreshAt(MainActivity activity, float zoom) {
        TestApp.map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.093, -77.079), zoom));
        // Idling first lets the map handle the camera move before the tap reads the view.
        TestApp.idle();
        activity.findViewById(R.id.pnlStatus).performClick();
    }

    @Test
    public void refreshShowsTheStationsInView() {
        MainActivity activity = TestApp.launch();
        refreshAt(activity, 12);
        TestApp.waitUntil(() -> activity.stationsByName.size() == 5);

        // The markers, the keys of stationsByName and the list rows should all count the same five
        // stations.
        assertEquals(5, TestApp.map(activity).getMarkers().size());
        assertTrue(activity.stationsByName.containsKey("QX1001"));
        ListView list = activity.findViewById(R.id.lstStations);
        assertEquals(5, list.getAdapter().getCount());
    }

    private static int iconOf(MainActivity activity, int viewId) {
        // Reads back the drawable's resource id through Robolectric's shadow.
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void zoomedOutRefreshIsRefusedAndLongPressTogglesAutoRefresh() {
        MainActivity activity = TestApp.launch();
        // Zoom 8 is too far out, so the refresh is refused: a toast appears, the icon changes and
        // no station is loaded.
        refreshAt(activity, 8);
        TestApp.idle();
        assertEquals(activity.getString(R.string.mapview_Refresh_ZoomOut), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.disk_zoomin, iconOf(activity, R.id.imgRefreshLogo));
        assertTrue(activity.stationsByName.isEmpty());

        View panel = activity.findViewById(R.id.pnlStatus);
        panel.performLongClick();
        // The first long press turns auto-refresh on, with its own icon and toast.
        assertEquals(R.drawable.disk_tri, iconOf(activity, R.id.imgRefreshLogo));
        assertEquals(activity.getString(R.string.mapview_AutoRefresh_On), ShadowToast.getTextOfLatestToast());
        // With auto-refresh on, a camera move at a close zoom queries the stations by itself.
        TestApp.map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.093, -77.079), 12));
        TestApp.waitUntil(() -> activity.stationsByName.size() == 5);

        panel.performLongClick();
        // A second long press turns it off again and shows the blank icon.
        assertEquals(R.drawable.disk_blank, iconOf(activity, R.id.imgRefreshLogo));
        assertEquals(activity.getString(R.string.mapview_AutoRefresh_Off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerShowsTheConnectionError() throws IOException {
        MainActivity activity = TestApp.launch();
        // Nothing listens at TestApp.closedPort(), so the request cannot connect and the refresh
        // ends with the error icon and toast.
        AppSettings.setUrlNgsStationList(activity, "http://localhost:" + TestApp.closedPort() + "/stations?%s");
        refreshAt(activity, 12);
        TestApp.waitUntil(() -> iconOf(activity, R.id.imgRefreshLogo) == R.drawable.disk_error);
        assertEquals(activity.getString(R.string.mapview_error_ConnectingToServer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void balloonShowsTheStationAndOpensItsDatasheet() {
        MainActivity activity = TestApp.launch();
        refreshAt(activity, 12);
        TestApp.waitUntil(() -> activity.stationsByName.size() == 5);

        GoogleMap map = TestApp.map(activity);
        // Opening the marker's info window builds the balloon view that the map shows.
        activity.stationsByName.get("QX1005").marker.showInfoWindow();
        View balloon = map.getInfoWindowView();
        assertEquals("QX1005", ((TextView) balloon.findViewById(R.id.mapballoon_pid)).getText().toString());
        assertEquals("CEDAR HOLLOW WATER TANK", ((TextView) balloon.findViewById(R.id.mapballoon_description)).getText().toString());
        assertEquals("Last Recv: GOOD", ((TextView) balloon.findViewById(R.id.mapballoon_lastrecv)).getText().toString());
        assertEquals(R.drawable.type_int,
                shadowOf(((ImageView) balloon.findViewById(R.id.mapballoon_icon)).getDrawable()).getCreatedFromResId());

        // A click on the balloon switches to the datasheet page for the same station.
        map.clickInfoWindow();
        TestApp.idle();
        assertTrue(activity.getDatasheetFragment().isVisible());
        assertEquals("QX1005", ((TextView) activity.findViewById(R.id.datasheetfrag_pid)).getText().toString());
    }
}

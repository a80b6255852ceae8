/*
 * Drives the map's search dialog with three kinds of input: a known PID, an unknown PID and a
 * place name answered by the device geocoder. Each search opens the dialog from the map fragment's
 * menu, types the text and presses Search. The answer arrives in the background, so the tests wait
 * for its effects rather than asserting at once. The geocoder is replaced by a shadow whose reply
 * is held on a latch, which lets the last test send the app to the background before the answer
 * comes.
 */
package com.sylevel.bmmaps;

import android.app.DialogFragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @BeforeClass
    public static void startServer() throws IOException {
        TestApp.startServer();
    }

    /** Opens the search dialog from the map's menu and searches for the text. */
    private static View search(MainActivity activity, String text) {
        activity.getMapViewFragment().onOptionsItemSelected(new RoboMenuItem(R.id.mnuMapFrag_Search));
        TestApp.idle();
        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("search")).getView();
        ((EditText) dialog.findViewById(R.id.mapview_search_text)).setText(text);
        dialog.findViewById(R.id.mapview_search_search).performClick();
        return dialog;
    }

    @Test
    public void pidSearchAddsTheStationAndCentresOnIt() {
        MainActivity activity = TestApp.launch();
        search(activity, "qx1003");
        // The text was typed in lower case, yet the station ends up under the upper-case key
        // QX1003.
        TestApp.waitUntil(() -> activity.stationsByName.containsKey("QX1003"));

        assertEquals("Found QX1003 (K 47)", ShadowToast.getTextOfLatestToast());
        LatLng target = TestApp.map(activity).getCameraPosition().target;
        assertEquals(39.0803, target.latitude, 0.001);
        assertEquals(-77.0557, target.longitude, 0.001);
        assertEquals(1, TestApp.map(activity).getMarkers().size());
    }

    @Test
    public void unknownPidSaysSoAndLetsTheUserSearchAgain() {
        MainActivity activity = TestApp.launch();
        View dialog = search(activity, "ZZ9999");
        TestApp.waitUntil(() -> "Station not found.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.findViewById(R.id.mapview_search_search).isEnabled());
        assertEquals(View.GONE, dialog.findViewById(R.id.mapview_search_progress).getVisibility());

        // Blank text searches nothing and leaves the controls ready.
        ((EditText) dialog.findViewById(R.id.mapview_search_text)).setText("  ");
        dialog.findViewById(R.id.mapview_search_search).performClick();
        // Checked with no wait, so a blank search must leave the controls ready on the click
        // itself.
        assertTrue(dialog.findViewById(R.id.mapview_search_search).isEnabled());
        assertEquals(View.GONE, dialog.findViewById(R.id.mapview_search_progress).getVisibility());
    }

    /** The device's geocoding service, which the host supplies. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Set by the test before the search; it is static because Robolectric makes its own shadow
         * instance for each Geocoder.
         */
        static List<Address> answer;
        /**
         * It has a single count that is never reset: the first getFromLocationName call blocks
         * until the test counts it down, and any later call in the same run returns at once.
         */
        static final CountDownLatch released = new CountDownLatch(1);

        /**
         * Geocoder.isPresent is a static method, so it is shadowed as a static method too.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) throws InterruptedException {
            // This blocks the calling thread, so the search must run off the main thread, or the
            // test would hang here before the latch is released.
            released.await();
            return answer;
        }
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void placeNameGoesThroughTheGeocoder() {
        ActivityController<MainActivity> app = TestApp.launchController();
        MainActivity activity = app.get();
        Address address = new Address(Locale.US);
        address.setLatitude(39.1);
        address.setLongitude(-77.2);
        PlaceGeocoder.answer = Collections.singletonList(address);

        // The answer comes after the app went to the background and saved its state; the dialog
        // closes once the app is back.
        search(activity, "Cedar Hollow");
        app.pause().stop().saveInstanceState(new Bundle());
        PlaceGeocoder.released.countDown();
        // The camera still moves to the place, at zoom 17, while the activity is stopped with its
        // state saved.
        TestApp.waitUntil(() -> TestApp.map(activity).getCameraPosition().zoom == 17f);
        assertEquals(-77.2, TestApp.map(activity).getCameraPosition().target.longitude, 0.0001);
        app.restart().resume();
        TestApp.waitUntil(() -> activity.getFragmentManager().findFragmentByTag("search") == null);
    }
}

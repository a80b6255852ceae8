/*
 * Reads GPX and DAT resources from the test classpath through the matching reader and checks the
 * stations they give. read and codes are package-private, so DatFileReaderTest shares them. The
 * GPX case covers dropped waypoints, a geocache whose description is a datasheet, and one whose
 * description is not.
 */
package com.sylevel.bmmaps.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GpxReaderTest {

    static List<Station> read(boolean gpx, String resource) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // new File(URI) accepts only file: URIs, so this works only while test resources sit on
        // disk rather than inside a jar.
        String path = new File(GpxReaderTest.class.getResource("/" + resource).toURI()).getPath();
        // readFile takes a Handler and a ProgressDialog; they are built here on the main looper
        // and the application, and the helper does not show the dialog itself.
        Handler handler = new Handler(Looper.getMainLooper());
        ProgressDialog dialog = new ProgressDialog(context);
        return gpx ? new GpxReader(path, context).readFile(handler, dialog, Integer.MAX_VALUE)
                : new DatFileReader(path, context).readFile(handler, dialog, Integer.MAX_VALUE);
    }

    static List<String> codes(List<Station> stations) {
        List<String> codes = new ArrayList<>();
        for (Station station : stations) codes.add(station.code);
        return codes;
    }

    @Test
    public void waypointsReferencePointsBadCoordinatesAndGeocacheSheets() throws Exception {
        List<Station> stations = read(true, "stations.gpx");

        // TT1004 (bad latitude, before later waypoints) and TT1003 (reference point) are dropped.
        // A metadata section with children stands before the waypoints.
        assertEquals(asList("TT1001", "TT1002", "TT1000"), codes(stations));
        assertEquals("RIVER BEND", stations.get(0).description);
        // The waypoint's longitude is kept as written, exactly -77.2, which is also where the map
        // test centres the camera.
        assertEquals(-77.2, stations.get(0).location.longitude, 0);

        // The geocache's datasheet overrides the waypoint's name, description and place.
        Station sheet = stations.get(1);
        assertEquals("CEDAR HOLLOW", sheet.description);
        // These coordinates equal the QX1001 values of the parser and datasheet tests, replacing
        // the waypoint's own place.
        assertEquals(39 + 5 / 60.0 + 12.34567 / 3600, sheet.location.latitude, 1e-9);
        assertEquals(-(77 + 4 / 60.0 + 15.12345 / 3600), sheet.location.longitude, 1e-9);
        assertEquals(Orientation.Both, sheet.orientation);
        assertEquals(Stability.Stab_B, sheet.stability);
        assertEquals(Condition.Good, sheet.condition);
        assertEquals(MarkType.SurveyMark, sheet.markType);

        // A long description that is no datasheet leaves the waypoint's own values.
        Station plain = stations.get(2);
        assertEquals("PLAIN CACHE", plain.description);
        assertEquals(39.3, plain.location.latitude, 0);
        // Orientation stays None because this waypoint's description gave no datasheet values.
        assertEquals(Orientation.None, plain.orientation);
    }
}

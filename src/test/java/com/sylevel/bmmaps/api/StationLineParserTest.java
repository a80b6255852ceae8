/*
 * Feeds StationLineParser.parseResponse raw bar-separated response text with SourceType.API and
 * checks the Station list it returns. Lines that do not parse are dropped rather than failing the
 * call. So the tests assert both the fields of good lines and an empty result for bad ones.
 */
package com.sylevel.bmmaps.api;

import com.sylevel.bmmaps.classes.Condition;
import com.sylevel.bmmaps.classes.MarkType;
import com.sylevel.bmmaps.classes.Orientation;
import com.sylevel.bmmaps.classes.SourceType;
import com.sylevel.bmmaps.classes.Stability;
import com.sylevel.bmmaps.classes.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StationLineParserTest {

    @Test
    public void goodLinesBecomeStations() {
        // The header line gives no station, so the three marks give a size of 3; the third has
        // nothing between its last two bars and gets an empty description.
        ArrayList<Station> stations = StationLineParser.parseResponse(
                "header text\n"
                        + "|.|QX1001|.|.|H.V|.|N390512.34567|W0770415.12345|B|G|CEDAR HOLLOW|\n"
                        + "|..|QX1005|.|.|4..|.|S390540.0....|E0770458.1....| |X|WATER TANK|\n"
                        + "|.|QX1003|.|.|H.V|.|N390512.34567|W0770415.12345|B|G||\n",
                SourceType.API);
        assertEquals(3, stations.size());
        assertEquals("", stations.get(2).description);

        Station mark = stations.get(0);
        assertEquals("QX1001", mark.code);
        assertEquals("CEDAR HOLLOW", mark.description);
        assertEquals(Orientation.Both, mark.orientation);
        assertEquals(MarkType.SurveyMark, mark.markType);
        assertEquals(Stability.Stab_B, mark.stability);
        assertEquals(Condition.Good, mark.condition);
        assertEquals(SourceType.API, mark.source);
        // Coordinates are degrees, minutes and seconds run together: N390512.34567 reads as 39°
        // 05' 12.34567", and W makes the longitude negative.
        assertEquals(39 + 5 / 60.0 + 12.34567 / 3600, mark.location.latitude, 1e-6);
        assertEquals(-(77 + 4 / 60.0 + 15.12345 / 3600), mark.location.longitude, 1e-6);

        // The second line differs from the first in several fields at once (first field, the 4..
        // field, hemispheres, blank stability, condition X), so these asserts pin the combined
        // result rather than which field sets which value.
        Station tank = stations.get(1);
        assertEquals(MarkType.Intersection, tank.markType);
        assertEquals(Orientation.Horiz, tank.orientation);
        assertEquals(Stability.None, tank.stability);
        assertTrue(tank.hidden);
        // S negates the latitude and E keeps the longitude positive; the dots padding the seconds,
        // as in 40.0...., still read as 40.0.
        assertEquals(-(39 + 5 / 60.0 + 40.0 / 3600), tank.location.latitude, 1e-6);
        assertEquals(77 + 4 / 60.0 + 58.1 / 3600, tank.location.longitude, 1e-6);
    }

    @Test
    public void badLinesAreDropped() {
        // Each line breaks one thing the good QX1001 line gets right: five dots in the first
        // field, a PID with a digit where QX stands, letters among the latitude digits, and a
        // latitude cut to N3905.
        ArrayList<Station> stations = StationLineParser.parseResponse(
                "|.....|QX1001|.|.|H.V|.|N390512.34567|W0770415.12345|B|G|TOO MANY DOTS|\n"
                        + "|.|Q10001|.|.|H.V|.|N390512.34567|W0770415.12345|B|G|BAD PID|\n"
                        + "|.|QX1002|.|.|H.V|.|N39xx12.34567|W0770415.12345|B|G|BAD LATITUDE|\n"
                        + "|.|QX1004|.|.|H.V|.|N3905|W0770415.12345|B|G|SHORT LATITUDE|\n",
                SourceType.API);
        assertTrue(stations.isEmpty());
        // Null input gives an empty list, not an exception.
        assertTrue(StationLineParser.parseResponse(null, SourceType.API).isEmpty());
    }
}

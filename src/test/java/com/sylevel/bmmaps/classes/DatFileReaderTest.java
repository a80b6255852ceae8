/*
 * Reads the stations.dat resource through GpxReaderTest.read on its DAT branch and checks how
 * records are grouped by PID into stations, with their place, elevation, orientation, stability
 * and condition.
 */
package com.sylevel.bmmaps.classes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatFileReaderTest {

    @Test
    public void recordsSplitByPidWithOrdersHistoryAndStability() throws Exception {
        List<Station> stations = GpxReaderTest.read(false, "stations.dat");

        // TT2003 has no POSITION line and gives no station.
        assertEquals(asList("TT2002", "TT2001"), GpxReaderTest.codes(stations));

        Station oak = stations.get(0);
        assertEquals("OAK KNOLL", oak.description);
        // Positions here are whole degrees and decimal minutes: 39° 10' is 39 + 10/60 ≈ 39.16667,
        // matched within 1e-9.
        assertEquals(39 + 10 / 60.0, oak.location.latitude, 1e-9);
        assertEquals(-(77 + 20 / 60.0), oak.location.longitude, 1e-9);
        assertEquals(98.765f, oak.elevation, 0f);
        assertEquals(Orientation.Both, oak.orientation);
        assertEquals(Stability.Stab_B, oak.stability);
        assertEquals(Condition.Poor, oak.condition);   // the latest HISTORY line
        assertEquals(MarkType.SurveyMark, oak.markType);

        Station mill = stations.get(1);
        assertEquals("MILL RACE", mill.description);
        // A south latitude and an east longitude flip the usual signs: 39° 15.5' south gives a
        // negative latitude and 77° 25.5' east a positive longitude.
        assertEquals(-(39 + 15.5 / 60), mill.location.latitude, 1e-9);
        assertEquals(77 + 25.5 / 60, mill.location.longitude, 1e-9);
        assertEquals(null, mill.elevation);   // its height is "**"
        assertEquals(Orientation.Vert, mill.orientation);
        assertEquals(Stability.Stab_C, mill.stability);
        assertEquals(Condition.Mounmented, mill.condition);
    }
}

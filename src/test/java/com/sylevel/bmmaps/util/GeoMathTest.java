/*
 * Checks GeoMath's DMS formatting with hemisphere letters, and its parsing and conversion between
 * DMS and decimal degrees.
 */
package com.sylevel.bmmaps.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class GeoMathTest {

    @Test
    public void coordinatesAreFormattedWithTheirHemisphere() {
        // The second argument picks latitude (N/S, two-digit degrees) or longitude (E/W, three
        // digits). With the third argument true, seconds are truncated (12.6 becomes 12); with
        // false, they are rounded (13).
        assertEquals("N390512", GeoMath.formatCoordinate(39 + 5 / 60.0 + 12.6 / 3600, true, true));
        assertEquals("N390513", GeoMath.formatCoordinate(39 + 5 / 60.0 + 12.6 / 3600, true, false));
        assertEquals("W0770415", GeoMath.formatCoordinate(-(77 + 4 / 60.0 + 15.2 / 3600), false, true));
        assertEquals("S743000", GeoMath.formatCoordinate(-74.5, true, true));
        // A value between 0 and -1 keeps its S even though the degrees are 0.
        assertEquals("S003000", GeoMath.formatCoordinate(-0.5, true, true));
        assertEquals("E1221500", GeoMath.formatCoordinate(122.25, false, false));
        // Seconds rounded up to 60 carry into the minutes and degrees.
        assertEquals("N400000", GeoMath.formatCoordinate(39 + 59 / 60.0 + 59.5 / 3600, true, false));
    }

    @Test
    public void dmsIsParsedToDecimal() {
        // Each field is trimmed: 39 + 5/60 + 12.3456/3600 = 39.086762.
        assertEquals(39.086762, GeoMath.parseDms(" 39", "05", "12.3456 "), 1e-6);
        assertEquals(39.0835, GeoMath.parseDms("39", "05", " 0.6"), 1e-6);
        assertEquals(-77.5, GeoMath.dmsToDecimal(-77, 30, 0), 1e-9);
        assertThrows(NumberFormatException.class, () -> GeoMath.parseDms("3x", "05", "12"));
        // The sign stays on the degrees, and the minutes come back positive.
        double[] dms = GeoMath.decimalToDms(-74.5);
        assertEquals(-74, dms[0], 0);
        assertEquals(30, dms[1], 0);
    }
}

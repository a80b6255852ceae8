/*
 * Checks DatasheetProcessor on datasheet text files kept under stubs/server/data/datasheets. Each
 * file is wrapped in a pre block of an HTML page and passed through stripDatasheetFromText, and
 * then processMarker turns the result into a Station. The cases cover a published sheet, a sheet
 * for an intersection, a destroyed mark, a non-published sheet whose reasons are listed in the
 * details text, and text that yields no station. isDatasheetValid is called on an instance, while
 * the other two methods are static.
 */
package com.sylevel.bmmaps.classes;

import com.sylevel.bmmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatasheetProcessorTest {

    /** A sheet as the datasheet service sends it, stripped as the app strips it. */
    private static String sheet(String pid) throws IOException {
        // The path is resolved against the working directory of the test run, not the classpath,
        // so the run must start in the folder that holds stubs/server.
        String page = new String(Files.readAllBytes(Paths.get("stubs/server/data/datasheets", pid + ".txt")), StandardCharsets.UTF_8);
        // The first test checks that stripping this wrapper leaves no '<' in the text.
        return DatasheetProcessor.stripDatasheetFromText("<html><pre>\n" + page + "</pre></html>");
    }

    @Test
    public void publishedSheetGivesTheWholeStation() throws IOException {
        String text = sheet("QX1001");
        assertFalse(text.contains("<"));
        Station station = DatasheetProcessor.processMarker(RuntimeEnvironment.getApplication(), text);
        assertEquals("QX1001", station.code);
        assertEquals("CEDAR HOLLOW", station.description);
        assertEquals(39 + 5 / 60.0 + 12.34567 / 3600, station.location.latitude, 1e-6);
        assertEquals(-(77 + 4 / 60.0 + 15.12345 / 3600), station.location.longitude, 1e-6);
        assertEquals(Orientation.Both, station.orientation);
        assertEquals(Stability.Stab_B, station.stability);
        assertEquals(Condition.Good, station.condition);
        assertEquals(MarkType.SurveyMark, station.markType);
        assertFalse(station.hidden);
        assertTrue(station.details.found);
        // Only the year and month of the station's date are checked, so the day and time of day do
        // not affect the result.
        Calendar retrieved = Calendar.getInstance();
        retrieved.setTime(station.date);
        assertEquals(2024, retrieved.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, retrieved.get(Calendar.MONTH));

        Station tank = DatasheetProcessor.processMarker(RuntimeEnvironment.getApplication(), sheet("QX1005"));
        assertEquals(MarkType.Intersection, tank.markType);
        assertEquals(Orientation.Horiz, tank.orientation);
        assertEquals(Stability.None, tank.stability);
        assertTrue(new DatasheetProcessor().isDatasheetValid(text));
    }

    @Test
    public void destroyedSheetIsHidden() throws IOException {
        Station station = DatasheetProcessor.processMarker(RuntimeEnvironment.getApplication(), sheet("QX1006"));
        assertEquals(Condition.Destroyed, station.condition);
        assertTrue(station.hidden);

        // A good mark whose flag in column 78 says destroyed.
        String flagged = sheet("QX1001") + String.format("%-77sX%n", ">QX1001 CEDAR HOLLOW");
        assertTrue(DatasheetProcessor.processMarker(RuntimeEnvironment.getApplication(), flagged).hidden);
    }

    @Test
    public void nonPublishedSheetListsItsReasons() throws IOException {
        // The reason texts come from the datasheetview_nonpuberrorlist array; the sheet's reason
        // letters BE match entries 1 and 4, counting A as 0.
        Station station = DatasheetProcessor.processMarker(RuntimeEnvironment.getApplication(), sheet("QX1007"));
        String[] reasons = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.datasheetview_nonpuberrorlist);
        String page = station.details.getSecondaryText();
        assertEquals("FERRY LANE AZ MK", station.description);
        assertTrue(page.contains("QX1007") && page.contains(reasons[1]) && page.contains(reasons[4]));
        assertFalse(page.contains(reasons[26]));
        // Seconds here carry one decimal, so the tolerance is 1e-4 rather than 1e-6.
        assertEquals(39 + 4 / 60.0 + 15.3 / 3600, station.location.latitude, 1e-4);
        assertEquals(-(77 + 5 / 60.0 + 33.6 / 3600), station.location.longitude, 1e-4);

        // A reason that is no letter falls back to the last entry.
        String noLetter = sheet("QX1007").replace(" 3 2 BE", " 3 2 12");
        String fallback = DatasheetProcessor.processMarker(RuntimeEnvironment.getApplication(), noLetter).details.getSecondaryText();
        assertTrue(fallback.contains(reasons[26]));
    }

    @Test
    public void unparseableTextGivesNoStation() {
        // Without a pre block, stripping yields an empty string, and that text is then checked as
        // not a valid datasheet.
        String text = DatasheetProcessor.stripDatasheetFromText("<html><body>No datasheet for ZZ9999</body></html>");
        assertEquals("", text);
        // A designation line with no position gives null from processMarker, not a Station without
        // coordinates.
        assertNull(DatasheetProcessor.processMarker(RuntimeEnvironment.getApplication(), "QX1001  DESIGNATION -  NO POSITION\n"));
        assertFalse(new DatasheetProcessor().isDatasheetValid(text));
    }
}

/*
 * Sets the marker colour, symbol and found-dark-green preferences, then checks sample stations two
 * ways. It checks the text code from Station.getDisplayCode and the drawables MarkerIconCache
 * layers into the icon. The last cases show destroyed, hidden and flagged stations replacing
 * whatever those settings give.
 */
package com.sylevel.bmmaps.classes;

import android.content.Context;

import com.sylevel.bmmaps.R;
import com.sylevel.bmmaps.util.MarkerIconCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Station display codes and the marker icons MarkerIconCache builds for them. */
@RunWith(RobolectricTestRunner.class)
public class StationMarkersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes to the preference file named by settings_settingsClass. commit() is synchronous, so
     * the next getDisplayCode or icon build sees the new values.
     */
    private void settings(String colour, String symbol, boolean foundDarkGreen) {
        context.getSharedPreferences(context.getString(R.string.settings_settingsClass), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.settings_mapMarkerColor), colour)
                .putString(context.getString(R.string.settings_mapMarkerSymbol), symbol)
                .putBoolean(context.getString(R.string.settings_mapMarkerFoundDarkGreen), foundDarkGreen)
                .commit();
    }

    private static Station station(Orientation orientation, Condition condition, MarkType type) {
        Station station = new Station();
        station.orientation = orientation;
        station.condition = condition;
        station.markType = type;
        return station;
    }

    /** Checks the display code and the drawables layered in its icon, e.g. "green+plus". */
    private void assertMarker(Station station, String code, String layers) {
        assertEquals(code, station.getDisplayCode(context));
        // The shadow bitmap's description names its source drawables, one per line. The regexes
        // drop the leading "Bitmap (...)" line and the mapmarker_color_/mapmarker_symbol_ resource
        // prefix, so a green colour layer plus a plus symbol reads "green+plus".
        String drawn = shadowOf(MarkerIconCache.getBitmap(station, context)).getDescription()
                .replaceAll("(?s)^Bitmap \\([^)]*\\)\\n?", "")
                .replaceAll("Bitmap for resource:com.sylevel.bmmaps:drawable/mapmarker_(color|symbol)_", "")
                .replace('\n', '+');
        assertEquals(layers, drawn);
        // Two calls for the same station and settings must return the very same icon object.
        assertSame(MarkerIconCache.getIcon(station, context), MarkerIconCache.getIcon(station, context));
    }

    @Test
    public void displayCodesAndIconsForEachSetting() {
        Station both = station(Orientation.Both, Condition.Good, MarkType.SurveyMark);
        Station vert = station(Orientation.Vert, Condition.Not_Found, MarkType.Intersection);

        settings("Green", "Order", true);
        assertMarker(both, "G:B", "green+plus");
        assertMarker(vert, "G:V", "green+pipe");

        // Status colouring follows the condition (Good is green, Not_Found is red) and the code
        // spells the condition out. The Type symbol and the code's last letter follow the mark
        // type.
        settings("Status", "Type", true);
        assertMarker(both, "GOOD:G", "green+disk");
        assertMarker(vert, "MARK NOT FOUND:L", "red+int");

        // With no symbol, the icon is a single colour layer and the code ends at the colon.
        settings("Order", "None", true);
        assertMarker(both, "B:", "yellow");
        assertMarker(vert, "V:", "red");

        // Hidden or destroyed stations, and flagged ones while that setting is on, override both.
        Station destroyed = station(Orientation.Both, Condition.Destroyed, MarkType.SurveyMark);
        assertMarker(destroyed, "DD", "reddark");
        vert.flagged = true;
        assertMarker(vert, "FF", "darkgreen");
        vert.hidden = true;
        // Hidden takes precedence over flagged.
        assertMarker(vert, "DD", "reddark");
        vert.hidden = false;
        // With found-dark-green off, the flag no longer changes the code or the icon.
        settings("Order", "None", false);
        assertMarker(vert, "V:", "red");
    }
}

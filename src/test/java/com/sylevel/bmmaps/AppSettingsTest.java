/*
 * Checks how AppSettings turns stored preference text into the map filter code and into marker
 * colour and symbol values, including its fallbacks. The store helper writes each value straight
 * into the preferences file that the tests expect AppSettings to read. Robolectric gives each test
 * a fresh application, so every test starts from default settings.
 */
package com.sylevel.bmmaps;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes Boolean values as booleans and casts every other value to String, so any other type
     * would throw ClassCastException. commit() is synchronous, so the next getter call sees the
     * new value.
     */
    private void store(int keyRes, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getString(R.string.settings_settingsClass), Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(context.getString(keyRes), (Boolean) value);
        else editor.putString(context.getString(keyRes), (String) value);
        editor.commit();
    }

    @Test
    public void filterCodeCarriesTypeOrderStabilityAndSubsidence() {
        // Robolectric starts the test with a fresh application, so this is the code built from
        // default settings.
        assertEquals("X-0-0-0-B-0", AppSettings.getFilterCode(context));

        // Per the expected string, the order fills the "?" in the type: "V-?" with order "2"
        // becomes "V-2". The stability value becomes the next field, and subsidence turns the last
        // field from "0" into "S".
        store(R.string.settings_mapFilterType, "V-?");
        store(R.string.settings_mapFilterOrder, "2");
        store(R.string.settings_mapFilterStab, "C");
        store(R.string.settings_mapFilterShowSubsidence, true);
        assertEquals("V-2-C-0-B-S", AppSettings.getFilterCode(context));

        // A type with no "?" leaves no place for the order, so "TID" yields "TID-C-0-B-S" and the
        // order's field drops out.
        store(R.string.settings_mapFilterType, "TID");
        assertEquals("TID-C-0-B-S", AppSettings.getFilterCode(context));
    }

    @Test
    public void markerColourAndSymbolFallBackOnUnknownText() {
        assertEquals(AppSettings.MarkerColor.Green, AppSettings.getMapMarkerColor(context));
        assertEquals(AppSettings.MarkerSymbol.Order, AppSettings.getMapMarkerSymbol(context));

        // The expected values show that the stored text matches enum names regardless of case.
        store(R.string.settings_mapMarkerColor, "status");
        store(R.string.settings_mapMarkerSymbol, "TYPE");
        assertEquals(AppSettings.MarkerColor.Status, AppSettings.getMapMarkerColor(context));
        assertEquals(AppSettings.MarkerSymbol.Type, AppSettings.getMapMarkerSymbol(context));

        // Text that matches no value falls back to the defaults checked at the start of this test.
        store(R.string.settings_mapMarkerColor, "Purple");
        store(R.string.settings_mapMarkerSymbol, "Star");
        assertEquals(AppSettings.MarkerColor.Green, AppSettings.getMapMarkerColor(context));
        assertEquals(AppSettings.MarkerSymbol.Order, AppSettings.getMapMarkerSymbol(context));
        // MarkerColor also has an Order value, reached here by number rather than by text.
        assertEquals(AppSettings.MarkerColor.Order, AppSettings.MarkerColor.fromInt(3));
    }
}

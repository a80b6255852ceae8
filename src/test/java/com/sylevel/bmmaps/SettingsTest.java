/*
 * Drives the Settings screen, reached from the main menu, as a user would, and checks what each
 * choice writes to AppSettings and what it enables. Preferences are looked up by their key strings
 * and clicked through the preference screen. List entries are chosen by value in the dialog the
 * click opens. The tests cover the filter type feeding the order list and filter code, the topo
 * map type held behind the upgrade, the debug toggle and its long press, and the About row and
 * screen with its links.
 */
package com.sylevel.bmmaps;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.sylevel.bmmaps.classes.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Starts the app and opens Settings from its menu. */
    private static AppPreferencesActivity openSettings() {
        MainActivity main = TestApp.launch();
        TestApp.chooseMenuItem(main, R.id.mnuSettings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AppPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AppPreferencesActivity.class, intent).setup().get();
    }

    private static Preference tap(AppPreferencesActivity settings, int keyRes) {
        Preference preference = settings.findPreference(settings.getString(keyRes));
        // performClick with the screen runs the preference's own click handling, which opens the
        // dialog for a list setting and flips the flag for the debug row.
        preference.performClick(settings.getPreferenceScreen());
        TestApp.idle();
        return preference;
    }

    /** Opens a list setting and picks the entry with the given value. */
    private static void choose(AppPreferencesActivity settings, int keyRes, String value) {
        ListPreference list = (ListPreference) tap(settings, keyRes);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists its entries in the same order as the values, so the value's index is
        // the row to click.
        shadowOf(dialog).clickOnItem(list.findIndexOfValue(value));
        TestApp.idle();
    }

    @Test
    public void filterTypeSetsTheOrderList() {
        AppPreferencesActivity settings = openSettings();
        ListPreference order = (ListPreference) settings.findPreference(settings.getString(R.string.settings_mapFilterOrder));
        // The order list stays off until a filter type that has orders is chosen.
        assertFalse(order.isEnabled());

        choose(settings, R.string.settings_mapFilterType, "H-?");
        assertTrue(order.isEnabled());
        // The H and V types each bring their own order values, and COR brings none, so the order
        // list is turned off again.
        assertArrayEquals(settings.getResources().getStringArray(R.array.static_listStationHOrderValues), order.getEntryValues());
        choose(settings, R.string.settings_mapFilterOrder, "A");
        // The type's H and the order A fill the first two fields of the code.
        assertEquals("H-A-0-0-B-0", AppSettings.getFilterCode(settings));

        choose(settings, R.string.settings_mapFilterType, "V-?");
        assertArrayEquals(settings.getResources().getStringArray(R.array.static_listStationVOrderValues), order.getEntryValues());
        choose(settings, R.string.settings_mapFilterType, "COR");
        assertFalse(order.isEnabled());
    }

    @Test
    public void topoMapNeedsTheUpgrade() {
        AppPreferencesActivity settings = openSettings();
        choose(settings, R.string.settings_mapDisplayMapType, "usgs_topo");
        DialogFragment upgrade = (DialogFragment) settings.getFragmentManager().findFragmentByTag("Upgrade");
        assertTrue(upgrade.getDialog().isShowing());
        // The choice is not saved while the upgrade is missing, and the setting keeps the normal
        // type.
        assertEquals(AppSettings.MapType.NORMAL, AppSettings.getMapDisplayMapType(settings));
        upgrade.getView().findViewById(R.id.appdialog_pur_cancel).performClick();
        TestApp.idle();

        AppSettings.setPurPre1(settings, true);
        choose(settings, R.string.settings_mapDisplayMapType, "usgs_topo");
        assertEquals(AppSettings.MapType.USGS_TOPO, AppSettings.getMapDisplayMapType(settings));
    }

    @Test
    public void debugBoxAndAboutScreen() {
        AppPreferencesActivity settings = openSettings();
        tap(settings, R.string.settings_dummyDebug);
        // Logger.debugEnabled is static, so the flag set here stays on for anything else running
        // in the same process.
        assertTrue(Logger.debugEnabled);
        tap(settings, R.string.settings_dummyDebug);
        assertFalse(Logger.debugEnabled);

        // A long press on the debug row is taken and changes nothing.
        ListView list = settings.getListView();
        Preference debug = settings.findPreference(settings.getString(R.string.settings_dummyDebug));
        int row = 0;
        while (list.getAdapter().getItem(row) != debug) row++;
        // Returning true means the long press is consumed, so no click follows it.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, row, row));
        assertFalse(Logger.debugEnabled);

        Preference about = tap(settings, R.string.settings_dummyAbout);
        assertEquals("v1.0", about.getSummary());
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("v1.0", ((TextView) aboutScreen.findViewById(R.id.txtAppVer)).getText().toString());
        for (int id : new int[] {R.id.txtAppAbout4, R.id.txtAppAbout3}) {
            Spanned text = (Spanned) ((TextView) aboutScreen.findViewById(id)).getText();
            ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
            // Each of the two texts must hold at least three links; only the first link is
            // followed, and it must start a view intent.
            assertTrue(links.length >= 3);
            links[0].onClick(aboutScreen.findViewById(id));
            assertEquals(Intent.ACTION_VIEW, shadowOf(aboutScreen).getNextStartedActivity().getAction());
        }
    }
}

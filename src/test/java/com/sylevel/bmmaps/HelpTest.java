/*
 * Checks that Help in the menu opens a dialog whose title and page match the screen it was chosen
 * from. This covers the three pages of MainActivity and the settings activity. assertHelp also
 * checks that OK closes each dialog, so the next call finds a new dialog.
 */
package com.sylevel.bmmaps;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /** Chooses Help in the activity's menu and checks the dialog's title and page, then OK. */
    private static void assertHelp(Activity activity, String title, String heading) {
        TestApp.chooseMenuItem(activity, R.id.mnuHelp);
        // Takes the most recent dialog, which is the one this Help choice just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle());
        WebView page = dialog.findViewById(R.id.helpdialog_view);
        assertTrue(shadowOf(page).getLastLoadData().data.contains(heading));
        dialog.findViewById(R.id.helpdialog_ok).performClick();
        TestApp.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void eachScreenShowsItsOwnHelpPage() {
        MainActivity main = TestApp.launch();
        assertHelp(main, "Help: Map Screen", "<h3>Map</h3>");
        main.setActivePage(1);
        TestApp.idle();
        assertHelp(main, "Help: List Screen", "<h3>Stations</h3>");
        main.setActivePage(2);
        TestApp.idle();
        assertHelp(main, "Help: Datasheet Screen", "<h3>Datasheet</h3>");

        TestApp.chooseMenuItem(main, R.id.mnuSettings);
        // The settings activity is built from the intent MainActivity started, so it receives the
        // same extras.
        AppPreferencesActivity settings = Robolectric.buildActivity(AppPreferencesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertHelp(settings, "Help: Settings", "<h3>Settings</h3>");
    }
}

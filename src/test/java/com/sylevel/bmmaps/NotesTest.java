/*
 * Checks that notes typed on the notes screen for the station shown on the Datasheet page are kept
 * and shown again when the screen is next opened for it. The station is handed straight to the
 * Datasheet fragment, and the notes screen is started from the intent the menu item asks for. The
 * first screen goes through pause, stop and destroy before the second one opens.
 */
package com.sylevel.bmmaps;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sylevel.bmmaps.classes.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /** Chooses Log notes on the Datasheet page and opens the notes screen it asks for. */
    private static ActivityController<LogNotesActivity> openNotes(MainActivity main) {
        TestApp.chooseMenuItem(main, R.id.mnusheet_lognotes);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LogNotesActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume, so its text box is filled
        // before the test reads it.
        return Robolectric.buildActivity(LogNotesActivity.class, intent).setup();
    }

    private static EditText notesText(LogNotesActivity notes) {
        return (EditText) ((ViewGroup) notes.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void notesTypedForAStationAreShownNextTime() {
        MainActivity main = TestApp.launch();
        // The station reaches the Datasheet page as the Stations page and the map hand it on.
        Station station = new Station();
        station.code = "QX1001";
        station.description = "CEDAR HOLLOW";
        station.details.setPrimaryText("QX1001 datasheet");
        main.getDatasheetFragment().displaySheetFor(station);
        main.setActivePage(2);
        TestApp.idle();

        ActivityController<LogNotesActivity> first = openNotes(main);
        assertEquals("", notesText(first.get()).getText().toString());
        notesText(first.get()).setText("Disk found, bent.");
        // The test only sets the text and never saves it, so it must be the screen's own
        // pause-to-destroy steps that keep it.
        first.pause().stop().destroy();

        assertEquals("Disk found, bent.", notesText(openNotes(main).get()).getText().toString());
    }
}

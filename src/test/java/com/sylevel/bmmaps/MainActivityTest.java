/*
 * Checks that MainActivity shows exactly one of its three pages at a time. setActivePage moves
 * forward, back retraces the pages in reverse, and back on the first page finishes the activity.
 */
package com.sylevel.bmmaps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Page 0 is the map, 1 the list and 2 the datasheet. Every fragment other than the chosen one
     * must be hidden.
     */
    private static void assertShown(MainActivity activity, int page) {
        assertTrue(page == 0 ? activity.getMapViewFragment().isVisible() : activity.getMapViewFragment().isHidden());
        assertTrue(page == 1 ? activity.getStationsListFragment().isVisible() : activity.getStationsListFragment().isHidden());
        assertTrue(page == 2 ? activity.getDatasheetFragment().isVisible() : activity.getDatasheetFragment().isHidden());
    }

    @Test
    public void pagesFollowTheActionBarAndBack() {
        MainActivity activity = TestApp.launch();
        assertShown(activity, 0);

        activity.setActivePage(1);
        TestApp.idle();
        assertShown(activity, 1);
        activity.setActivePage(2);
        TestApp.idle();
        assertShown(activity, 2);

        // Back goes from 2 to 1 and then to 0, retracing each step rather than jumping straight to
        // the map.
        activity.onBackPressed();
        TestApp.idle();
        assertShown(activity, 1);
        activity.onBackPressed();
        TestApp.idle();
        assertShown(activity, 0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheFirstPageClosesTheApp() {
        MainActivity activity = TestApp.launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

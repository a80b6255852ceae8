package com.sylevel.bmmaps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.sylevel.bmmaps.stubserver.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the device would, and waits for its network answers. */
public final class TestApp {
    private static StandInServer server;

    private TestApp() {
    }

    /** Starts the stand-in server on a free port; apps launched after this talk to it. */
    public static synchronized void startServer() throws IOException {
        if (server == null) {
            server = StandInServer.start(0);
        }
    }

    public static MainActivity launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (server != null) {
            pointUrlSettingsAtServer(RuntimeEnvironment.getApplication());
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void pointUrlSettingsAtServer(Context context) {
        int[][] urls = {
                {R.string.settings_internal_URLNGSStationList, R.string.settings_internal_URLNGSStationList_default},
                {R.string.settings_internal_URLOflStationList, R.string.settings_internal_URLOflStationList_default},
                {R.string.settings_internal_URLNGSDatasheet, R.string.settings_internal_URLNGSDatasheet_default},
                {R.string.settings_internal_URLTSQCheckIn, R.string.settings_internal_URLTSQCheckIn_default}};
        SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getString(R.string.settings_settingsClass), Context.MODE_PRIVATE).edit();
        for (int[] url : urls) {
            editor.putString(context.getString(url[0]),
                    context.getString(url[1]).replace(":8085/", ":" + server.getPort() + "/"));
        }
        editor.commit();
    }

    /**
     * Chooses an item of the options menu as the user would: the activity and its visible fragments
     * build and prepare the menu, and the item must be in it; then the activity dispatches it.
     */
    public static void chooseMenuItem(Activity activity, int itemId) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(itemId);
        assertTrue("menu item not shown", item != null && item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while, for answers that change nothing to wait on. */
    public static void runFor(int millis) throws InterruptedException {
        for (int waited = 0; waited < millis; waited += 20) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Condition not met in time");
    }
}

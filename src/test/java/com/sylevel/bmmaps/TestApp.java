package com.sylevel.bmmaps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.sylevel.bmmaps.classes.FileUtilities;
import com.sylevel.bmmaps.classes.Station;
import com.sylevel.bmmaps.stubserver.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the device would, and waits for its network answers. */
public final class TestApp {
    /**
     * Shared by every launch in the test run. It stays null until startServer runs, and launches
     * made before then keep the default URLs.
     */
    private static StandInServer server;

    private TestApp() {
    }

    /** Starts the stand-in server on a free port; apps launched after this talk to it. */
    public static synchronized void startServer() throws IOException {
        // Repeated calls reuse the one server. Port 0 lets the system choose a free port.
        if (server == null) {
            server = StandInServer.start(0);
        }
    }

    public static MainActivity launch() {
        return launch(server);
    }

    /** Launches the app with its URL settings pointed at the given stand-in server, if any. */
    public static MainActivity launch(StandInServer server) {
        return launchController(server).get();
    }

    /** Launches the app as launch() does, and hands back its controller to move it through its life. */
    public static ActivityController<MainActivity> launchController() {
        return launchController(server);
    }

    /**
     * Storage is marked mounted so the BenchMap folder can be used, since getPidDirectory gives
     * null on unmounted storage. The URLs are written before setup so the activity reads them when
     * it is created.
     */
    private static ActivityController<MainActivity> launchController(StandInServer server) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (server != null) {
            pointUrlSettingsAtServer(RuntimeEnvironment.getApplication(), server);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work the activity posted during setup.
        idle();
        return controller;
    }

    /**
     * Only ":8085/" in each default is swapped. For example, "host:8085/list" with port 41234
     * becomes "host:41234/list". A default without ":8085/" is stored unchanged.
     */
    private static void pointUrlSettingsAtServer(Context context, StandInServer server) {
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
        // commit writes before returning, so the activity launched next already sees the new URLs.
        editor.commit();
    }

    /** A port on this machine where nothing listens, for a service that cannot be reached. */
    public static int closedPort() throws IOException {
        // Port 0 gets a free port from the system. The socket closes on return, so nothing listens
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Chooses an item of the options menu as the user would: the activity and its visible fragments
     * build and prepare the menu, and the item must be in it; then the activity dispatches it.
     */
    public static void chooseMenuItem(Activity activity, int itemId) {
        Menu menu = optionsMenu(activity);
        MenuItem item = menu.findItem(itemId);
        // A user can choose only shown items, so an absent or hidden item fails the test.
        assertTrue("menu item not shown", item != null && item.isVisible());
        // Dispatching through the activity lets it and its fragments handle the item as they do
        // for a real tap.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while, for answers that change nothing to wait on. */
    public static void runFor(int millis) throws InterruptedException {
        // Steps of 20 ms. runFor(100) idles six times and sleeps five times, and runFor(30) sleeps
        // 40 ms.
        for (int waited = 0; waited < millis; waited += 20) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitUntil(BooleanSupplier condition) {
        // 500 checks 20 ms apart give about ten seconds, plus the time the idles take.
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

    /** The map of the map page: the child fragment R.id.mapfrag of MapViewFragment. */
    public static GoogleMap map(MainActivity activity) {
        return ((MapFragment) activity.getMapViewFragment().getChildFragmentManager()
                .findFragmentById(R.id.mapfrag)).getMap();
    }

    /** Opens the Stations page on the given entry of its source spinner. */
    public static void showSource(MainActivity activity, int position) {
        // Page 1 is the Stations page. The idle lets the spinner's selection listener run.
        activity.setActivePage(1);
        ((Spinner) activity.findViewById(R.id.spnStationLibrary)).setSelection(position);
        idle();
    }

    /** The PIDs the Stations page lists, in its order. */
    public static List<String> listedCodes(MainActivity activity) {
        ListView list = activity.findViewById(R.id.lstStations);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) codes.add(((Station) list.getItemAtPosition(i)).code);
        return codes;
    }

    /** The options menu as the activity and its shown fragments build and prepare it. */
    public static Menu optionsMenu(Activity activity) {
        // A new menu on each call, so visibility reflects the current state, not an earlier menu.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Preparing sets the items' visibility. Without this step items keep their visibility from
        // creation.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /**
     * Puts the test resource in the BenchMap folder and loads it as a user does: the Stations
     * page's menu item, the file's entry in the chooser, then a wait for the progress dialog.
     */
    public static void loadStationFile(MainActivity activity, int menuItemId, String resource) throws IOException {
        // Overwrites an earlier copy, so each test loads the resource as shipped.
        File file = new File(FileUtilities.getBenchmapDirectory(activity), resource);
        try (InputStream in = TestApp.class.getResourceAsStream("/" + resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        chooseStationFile(activity, menuItemId, resource);
        // Needs a dialog to exist. It waits until the latest one, the progress dialog, is hidden.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Picks the named file in the BenchMap folder through the menu item and its chooser. */
    public static void chooseStationFile(MainActivity activity, int menuItemId, String name) {
        chooseMenuItem(activity, menuItemId);
        // The chooser's content view holds a ListView as its first child, whose items are file
        // names.
        ListView files = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < files.getCount(); i++) {
            // Clicks every entry equal to the name. No match clicks nothing.
            if (files.getItemAtPosition(i).equals(name)) files.performItemClick(null, i, i);
        }
    }
}

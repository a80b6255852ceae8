/*
 * Checks the found and offline station files from the menu through to storage. Each loaded file
 * must land in the database, set its loaded flag in AppSettings, fill the list for its source and
 * put markers on the map. In showSource, found files go with source 2, offline files with source 1
 * and server stations with source 0. Codes are compared as sorted sets where order does not
 * matter, while listed codes are compared as lists, so their order is checked too.
 */
package com.sylevel.bmmaps;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sylevel.bmmaps.classes.FileUtilities;
import com.sylevel.bmmaps.classes.Station;
import com.sylevel.bmmaps.database.StationDatabase;
import com.sylevel.bmmaps.dialogs.FileChooserDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Loading and clearing the found and offline station files, and their return after a restart. */
@RunWith(RobolectricTestRunner.class)
public class StationFilesTest {
    private static final List<String> GPX_CODES = asList("TT1000", "TT1001", "TT1002");
    private static final List<String> DAT_CODES = asList("TT2001", "TT2002");

    static TreeSet<String> codes(List<Station> stations) {
        TreeSet<String> codes = new TreeSet<>();
        for (Station station : stations) codes.add(station.code);
        return codes;
    }

    static TreeSet<String> markerCodes(MainActivity activity) {
        TreeSet<String> codes = new TreeSet<>();
        // Each marker's title is taken as the station code.
        for (Marker marker : TestApp.map(activity).getMarkers()) codes.add(marker.getTitle());
        return codes;
    }

    private static TreeSet<String> set(List<String> first, List<String> second) {
        TreeSet<String> all = new TreeSet<>(first);
        all.addAll(second);
        return all;
    }

    @Test
    public void foundGpxFileIsStoredListedAndMapped() throws Exception {
        MainActivity activity = TestApp.launch();
        AppSettings.setPurPre1(activity, true);
        TestApp.showSource(activity, 2);

        TestApp.loadStationFile(activity, R.id.mnuFoundLoadFile, "stations.gpx");

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(new TreeSet<>(GPX_CODES), codes(activity.database.getFoundStations(false)));
        assertTrue(AppSettings.isFoundFileLoaded(activity));
        assertEquals(GPX_CODES, TestApp.listedCodes(activity));
        assertEquals(new TreeSet<>(GPX_CODES), markerCodes(activity));
    }

    @Test
    public void offlineDatFileOtherFilesAndNoUpgrade() throws Exception {
        MainActivity activity = TestApp.launch();
        AppSettings.setPurPre1(activity, true);
        TestApp.showSource(activity, 1);

        TestApp.loadStationFile(activity, R.id.mnuOfflineLoadFile, "stations.dat");
        assertEquals(new TreeSet<>(DAT_CODES), codes(activity.database.getOfflineStations(false)));
        assertTrue(AppSettings.isOfflineFileLoaded(activity));
        assertEquals(DAT_CODES, TestApp.listedCodes(activity));
        assertEquals(new TreeSet<>(DAT_CODES), markerCodes(activity));

        // Neither GPX nor DAT: nothing stored, nothing marked loaded.
        TestApp.loadStationFile(activity, R.id.mnuOfflineLoadFile, "notes.txt");
        // The stations from stations.dat are gone after the failed load, so loading a new file
        // empties the offline store even when the file yields nothing.
        assertTrue(activity.database.getOfflineStations(false).isEmpty());
        assertFalse(AppSettings.isOfflineFileLoaded(activity));
        assertTrue(TestApp.listedCodes(activity).isEmpty());
        assertTrue(markerCodes(activity).isEmpty());

        // Without the upgrade the item shows the upgrade dialog and no chooser.
        AppSettings.setPurPre1(activity, false);
        TestApp.chooseMenuItem(activity, R.id.mnuOfflineLoadFile);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("Upgrade"));
        Dialog latest = ShadowDialog.getLatestDialog();
        // The earlier chooser may still be the latest dialog, dismissed; only a chooser that is
        // still showing would fail here.
        assertFalse(latest instanceof FileChooserDialog && latest.isShowing());
    }

    @Test
    public void clearFoundOfflineAndMapStations() throws Exception {
        TestApp.startServer();
        // Set before the launch so the new activity starts with this map position.
        AppSettings.setLastMapPosition(RuntimeEnvironment.getApplication(),
                CameraPosition.fromLatLngZoom(new LatLng(39.09, -77.07), 14));
        MainActivity activity = TestApp.launch();
        AppSettings.setPurPre1(activity, true);
        activity.findViewById(R.id.pnlStatus).performClick();
        // The server's stations arrive in the background, so the test polls until markers appear.
        TestApp.waitUntil(() -> !markerCodes(activity).isEmpty());
        // Taken before any file is loaded, so it holds only the server's stations.
        TreeSet<String> mapCodes = markerCodes(activity);
        TestApp.showSource(activity, 2);
        TestApp.loadStationFile(activity, R.id.mnuFoundLoadFile, "stations.gpx");
        TestApp.showSource(activity, 1);
        TestApp.loadStationFile(activity, R.id.mnuOfflineLoadFile, "stations.dat");

        TestApp.showSource(activity, 0);
        assertEquals(mapCodes, new TreeSet<>(TestApp.listedCodes(activity)));
        TestApp.chooseMenuItem(activity, R.id.mnuListFrag_ClearAPI);
        assertTrue(TestApp.listedCodes(activity).isEmpty());
        // Clearing the server stations removes them from both the list and the map, which leaves
        // the markers of the two files.
        assertEquals(set(GPX_CODES, DAT_CODES), markerCodes(activity));

        TestApp.showSource(activity, 1);
        TestApp.chooseMenuItem(activity, R.id.mnuOfflineClearFile);
        assertTrue(activity.database.getOfflineStations(false).isEmpty());
        assertFalse(AppSettings.isOfflineFileLoaded(activity));
        assertTrue(TestApp.listedCodes(activity).isEmpty());
        // Only the offline markers go; the found file's markers stay.
        assertEquals(new TreeSet<>(GPX_CODES), markerCodes(activity));

        TestApp.showSource(activity, 2);
        TestApp.chooseMenuItem(activity, R.id.mnuFoundClearFile);
        assertTrue(activity.database.getFoundStations(false).isEmpty());
        assertFalse(AppSettings.isFoundFileLoaded(activity));
        assertTrue(TestApp.listedCodes(activity).isEmpty());
        assertTrue(markerCodes(activity).isEmpty());
    }

    @Test
    public void fileReadWhileTheActivityIsMadeAnewIsStillStored() throws Exception {
        MainActivity activity = TestApp.launch();
        AppSettings.setPurPre1(activity, true);
        TestApp.showSource(activity, 2);
        // A named pipe holds the reader at the file until the activity has been made anew.
        File pipe = new File(FileUtilities.getBenchmapDirectory(activity), "pipe.gpx");
        // mkfifo must exist on the host, and a zero exit code means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Opening a pipe for writing blocks until a reader opens it, so this runs on its own
        // thread and finishes only once the app has started reading pipe.gpx.
        FutureTask<FileOutputStream> writer = new FutureTask<>(() -> new FileOutputStream(pipe));
        new Thread(writer).start();

        TestApp.chooseStationFile(activity, R.id.mnuFoundLoadFile, "pipe.gpx");
        // The ten-second limit fails the test if the app never opens the pipe.
        try (FileOutputStream out = writer.get(10, TimeUnit.SECONDS);
             InputStream in = TestApp.class.getResourceAsStream("/stations.gpx")) {
            // The activity is made anew while the read is still waiting on the pipe, and only
            // after that does the file's content arrive.
            activity.recreate();
            TestApp.idle();
            // Closing the stream at the end of the try block gives the reader end of file, which
            // lets the load finish.
            in.transferTo(out);
        }
        Context app = RuntimeEnvironment.getApplication();
        TestApp.waitUntil(() -> AppSettings.isFoundFileLoaded(app));
        // A new StationDatabase on the application context is read, because the first activity's
        // database field belongs to an activity that has been replaced.
        assertEquals(new TreeSet<>(GPX_CODES), codes(new StationDatabase(app).getFoundStations(false)));
    }

    @Test
    public void loadedFilesComeBackAfterRestart() throws Exception {
        MainActivity first = TestApp.launch();
        AppSettings.setPurPre1(first, true);
        TestApp.showSource(first, 2);
        TestApp.loadStationFile(first, R.id.mnuFoundLoadFile, "stations.gpx");
        TestApp.showSource(first, 1);
        TestApp.loadStationFile(first, R.id.mnuOfflineLoadFile, "stations.dat");

        MainActivity activity = TestApp.launch();
        // The new launch shows a progress dialog while it puts the stored stations back, and the
        // markers are checked only once it closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        TestApp.waitUntil(() -> !progress.isShowing());
        assertEquals(set(GPX_CODES, DAT_CODES), markerCodes(activity));
        // A fresh launch turns the upgrade off when no verified purchase is recorded, as
        // PurchasesTest shows, so it is set again here.
        AppSettings.setPurPre1(activity, true);
        TestApp.showSource(activity, 1);
        assertEquals(DAT_CODES, TestApp.listedCodes(activity));
        TestApp.showSource(activity, 2);
        assertEquals(GPX_CODES, TestApp.listedCodes(activity));
    }
}

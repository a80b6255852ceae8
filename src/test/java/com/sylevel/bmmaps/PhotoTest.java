/*
 * Checks that a photo taken for a station is written into that station's folder under the next
 * image number, and that a cancelled shot writes nothing. The helpers follow the app's own path:
 * the station's context menu on the Stations page starts the camera screen, which asks for the
 * image-capture action. The test answers that request with a small bitmap and the chosen result
 * code.
 */
package com.sylevel.bmmaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sylevel.bmmaps.classes.FileUtilities;
import com.sylevel.bmmaps.classes.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    /** Lists the station on the Stations page, as a map refresh does, and picks Photograph in its context menu. */
    private static Intent photographFromStationsPage(MainActivity main, String pid) {
        Station station = new Station();
        station.code = pid;
        station.description = "CEDAR HOLLOW";
        HashMap<String, Station> stations = new HashMap<>();
        stations.put(pid, station);
        main.setActivePage(1);
        TestApp.idle();
        // The station is handed to the list as the map would hand it, so the list holds this one
        // row, and that is the row whose context menu is opened.
        main.getStationsListFragment().setMapStations(stations);
        TestApp.idle();

        ListView list = main.findViewById(R.id.lstStations);
        list.showContextMenuForChild(list.getChildAt(0));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = (ListAdapter) shadowOf(menu).getAdapter();
        int item = 0;
        while (!items.getItem(item).toString().equals(main.getString(R.string.menu_photograph))) item++;
        shadowOf(menu).clickOnItem(item);
        TestApp.idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the camera screen and plays the camera app's part, answering with resultCode. */
    private static void takePicture(Intent cameraIntent, int resultCode) {
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The image-capture result carries its bitmap in the "data" extra, and an 8 by 8 bitmap is
        // enough to give a non-empty file.
        Intent data = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(camera).receiveResult(request.intent, resultCode, data);
        // The camera screen finishes after either answer, ok or cancelled.
        assertTrue(camera.isFinishing());
    }

    @Test
    public void photoIsSavedAsTheStationsNextImage() throws IOException {
        MainActivity main = TestApp.launch();
        TestApp.chooseMenuItem(main, R.id.mnuShootUnknown);
        assertEquals(main.getString(R.string.unknown_pid), shadowOf(main).getNextStartedActivity().getStringExtra("PID"));

        File folder = new File(FileUtilities.getBenchmapDirectory(main), "QX1001");
        // mkdirs returns true only if it made the folder, so the folder starts with just
        // Image_10.jpg in it.
        assertTrue(folder.mkdirs() && new File(folder, "Image_10.jpg").createNewFile());
        Intent cameraIntent = photographFromStationsPage(main, "QX1001");
        takePicture(cameraIntent, Activity.RESULT_OK);
        // Only Image_10 exists, so the new photo takes the number after 10, not the file count
        // plus one, which would give Image_2.
        assertTrue(new File(folder, "Image_11.jpg").length() > 0);

        takePicture(cameraIntent, Activity.RESULT_CANCELED);
        String[] names = folder.list();
        Arrays.sort(names);
        assertEquals("[Image_10.jpg, Image_11.jpg]", Arrays.toString(names));
    }
}

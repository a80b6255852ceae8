/*
 * Checks the folder and file naming rules of FileUtilities under Robolectric's external storage
 * shadow. It covers the BenchMap folder with its .nomedia marker and the per-PID folder that is
 * planned or created, which is null when storage is unmounted. It also checks the next free
 * Image_N.jpg name in a folder.
 */
package com.sylevel.bmmaps.classes;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileUtilitiesTest {

    @Test
    public void stationFoldersAreMadeOnlyOnMountedStorage() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File benchMap = new File(FileUtilities.getBenchmapDirectory(context));
        assertEquals("BenchMap", benchMap.getName());
        assertTrue(new File(benchMap, ".nomedia").exists());

        // With false, the path comes back with a trailing separator but the folder is not made;
        // true gives the same string and creates the folder.
        String planned = FileUtilities.getPidDirectory("QX1001", false, context);
        assertEquals(new File(benchMap, "QX1001").getPath() + File.separator, planned);
        assertFalse(new File(planned).exists());
        assertEquals(planned, FileUtilities.getPidDirectory("QX1001", true, context));
        assertTrue(new File(planned).isDirectory());

        // Unmounting after the earlier calls shows the storage state is checked on each call, so
        // QX1002 gets null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(FileUtilities.getPidDirectory("QX1002", true, context));
    }

    @Test
    public void nextImageIsOneAboveTheHighestImageNumber() throws IOException {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "QX1003");
        // The folder does not exist yet, and that gives Image_1.jpg rather than an error.
        assertEquals(new File(folder, "Image_1.jpg").getPath(), FileUtilities.getNextImageFilename(folder.getPath()));

        assertTrue(folder.mkdirs());
        // Only numbered .jpg images count here: Image_12.png, Image_x.jpg and notes.txt are
        // skipped, so the highest number is 9 and the next name is Image_10.jpg, not the gap at 1
        // or 3.
        for (String name : new String[] {"Image_2.jpg", "Image_9.jpg", "Image_12.png", "Image_x.jpg", "notes.txt"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        assertEquals(new File(folder, "Image_10.jpg").getPath(), FileUtilities.getNextImageFilename(folder.getPath()));
    }
}

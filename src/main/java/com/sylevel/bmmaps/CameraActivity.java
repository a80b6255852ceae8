/*
 * Takes one station photo with the system camera and saves it as a JPEG in that station's folder,
 * then closes. onCreate stores the PID extra in a field and sends the capture request.
 * onActivityResult, which Android calls when the camera returns, uses that field to find the
 * folder. The DESIG extra is used only for the title.
 */
package com.sylevel.bmmaps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.sylevel.bmmaps.classes.FileUtilities;
import com.sylevel.bmmaps.classes.Logger;

import java.io.FileOutputStream;

/**
 * Asks the device's camera app for a picture of a station and saves it as the next
 * Image_n.jpg in the station's folder.
 */
public class CameraActivity extends Activity {
    /**
     * onActivityResult checks this code, so it saves only results that answer this request.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    private String pid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.enter("CameraActivity", "onCreate()");
        super.onCreate(savedInstanceState);

        pid = getIntent().getStringExtra("PID");
        setTitle("[" + pid + "] " + getIntent().getStringExtra("DESIG"));

        // Only the first creation opens the camera. A recreated activity, for example after
        // rotation, still gets the result of the request already sent, so it does not open a
        // second camera.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
        }
        Logger.exit("CameraActivity", "onCreate()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.enter("CameraActivity", "onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture saves nothing.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && data != null) {
            // When the capture intent is given no output location, the camera returns a small
            // Bitmap under the "data" extra.
            Bitmap picture = (Bitmap) data.getExtras().get("data");
            String fileName = FileUtilities.getNextImageFilename(FileUtilities.getPidDirectory(pid, true, this));
            // Quality 90 is on JPEG's 0 to 100 scale. try-with-resources closes the stream whether
            // or not compress succeeds.
            try (FileOutputStream out = new FileOutputStream(fileName)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                Toast.makeText(this, "Photo saved to " + fileName, Toast.LENGTH_LONG).show();
            } catch (Throwable t) {
                Logger.errorWithCause("CameraActivity", "onActivityResult()", "Saving photo.", t);
                Toast.makeText(this, "Could not save photo.", Toast.LENGTH_LONG).show();
            }
        }
        // Runs after every result, cancelled or failed included, so the empty screen closes as
        // soon as the camera returns.
        finish();
        Logger.exit("CameraActivity", "onActivityResult()");
    }
}

/*
 * Besides the picture, prints a text outline of the screen: the window size, which action bar page
 * is selected and out of how many, and a tree of the visible views with their id names and texts.
 * The same tree is printed for a dialog if one is still showing. Together, the outline and the PNG
 * let the start screen be checked without a device.
 */
package com.sylevel.bmmaps;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylevel.bmmaps.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: Robolectric plays the device, the stand-in server answers on localhost:8085,
 * MainActivity opens with the real manifest, resources and classes, and the window is written to
 * target/start.png.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer.start(8085);
        Activity activity = TestApp.launch();
        // Give the check-in answer from the stand-in server time to arrive.
        TestApp.runFor(1000);

        View window = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the window must have been laid out by
        // the launch.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window (" + window.getWidth() + "x" + window.getHeight() + ") written to " + png.getAbsolutePath());
        System.out.println("Action bar page: " + activity.getActionBar().getSelectedNavigationIndex()
                + " of " + activity.getActionBar().getNavigationItemCount());
        print(window, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog returns the last dialog created even after it is dismissed, hence the
        // isShowing check.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // A view with no id has View.NO_ID, which is -1, so only positive ids are named.
        String id = view.getId() > 0 ? " #" + idName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return Integer.toString(view.getId());
        }
    }
}

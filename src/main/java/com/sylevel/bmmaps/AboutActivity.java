/*
 * Shows the about screen. onCreate turns on the action bar's Up button and inflates the layout.
 * onStart fills two text views from HTML string resources with tappable links, and a third with
 * the installed package's version name. onOptionsItemSelected closes the screen when Up is
 * pressed.
 */
package com.sylevel.bmmaps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.sylevel.bmmaps.classes.Logger;

public class AboutActivity extends Activity {
    /**
     * Tag passed to every Logger call in this class.
     */
    private static String TAG = "MainActivity";

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.enter(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // getActionBar() can return null, for example under a theme without an action bar, so both
        // calls are guarded.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
        }

        setContentView(R.layout.activity_about);

        Logger.exit(TAG, "onCreate()");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // finish() goes back to whatever screen opened this one, and returning true marks
                // the item as handled.
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // Texts are set here rather than in onCreate, so they are rebuilt each time the activity
        // becomes visible again.
        Logger.enter(TAG, "onStart()");
        super.onStart();

        Logger.debug(TAG, "onStart()", "Setting about lines..");
        // Make the thanks line clickable
        TextView textView = findViewById(R.id.txtAppAbout4);
        textView.setText(Html.fromHtml(getString(R.string.about_thanks1)));
        // Without LinkMovementMethod, the links built by fromHtml would show but not respond to
        // taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // Also make the links in the libraries section clickable
        textView = findViewById(R.id.txtAppAbout3);
        textView.setText(Html.fromHtml(getString(R.string.about_useslibraries)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        Logger.debug(TAG, "onStart()", "Setting display version number.....");
        // And the version information
        String version;

        textView = findViewById(R.id.txtAppVer);
        try {
            String pkgName = this.getPackageName();
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    pkgName, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithCause(TAG, "onStart()", "Error getting version number..", e);
            // Fallback shown as "v.." when the package lookup fails.
            version = "..";
        }

        textView.setText("v" + version);
    }
}

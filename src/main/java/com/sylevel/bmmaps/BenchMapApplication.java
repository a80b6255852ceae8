package com.sylevel.bmmaps;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.sylevel.bmmaps.classes.Logger;

/**
 * Sets up logging before anything else and logs the installed versions of Play Services and Maps
 * for diagnostics.
 */
public class BenchMapApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Configure logging for the app
        Logger.initLogger();
        //Report on current installed and operating versions of Google Play Services and Google Maps
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo("com.google.android.gms", 0);
            String gmsVer = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
            Logger.info("BenchMapApplication", "onCreate()", "Google GMS Version: " + gmsVer);
        } catch (Throwable t) {
            Logger.errorWithCause("BenchMapApplication", "onCreate()", "Could not find GooglePlayServices!", t);
        }
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo("com.google.android.apps.maps", 0);
            String gmsVer = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
            Logger.info("BenchMapApplication", "onCreate()", "Google Maps Version: " + gmsVer);
        } catch (Throwable t) {
            Logger.errorWithCause("BenchMapApplication", "onCreate()", "Could not find GoogleMaps!", t);
        }
        // When debug logging is on, store it in the debug setting
        if (Logger.debugEnabled) {
            AppSettings.setDummyDebug(getBaseContext(), Logger.debugEnabled);
        }
    }
}

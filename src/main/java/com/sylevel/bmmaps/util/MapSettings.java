/*
 * Reads and writes the map's boolean options in one private SharedPreferences file. The file name,
 * every key and every default come from string resources. Each getter parses its default text with
 * Boolean.parseBoolean, so when the key is absent, any text other than "true" in any case reads as
 * false. Only the location-follow and auto-refresh options have setters.
 */
package com.sylevel.bmmaps.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylevel.bmmaps.R;

/**
 * Provides access to all map-related settings
 */
public class MapSettings {

    public static boolean isForceScreenOn(Context context) {
        String defaultValue = getStringResource(context, R.string.settings_mapForceScreenOn_default);
        // The stored value wins; the parsed default is used only when the key has never been
        // written.
        return getPreferences(context).getBoolean(
                getStringResource(context, R.string.settings_mapForceScreenOn),
                Boolean.parseBoolean(defaultValue));
    }

    public static boolean isLocationFollow(Context context) {
        String defaultValue = getStringResource(context, R.string.settings_mapLocationFollow_default);
        return getPreferences(context).getBoolean(
                getStringResource(context, R.string.settings_mapLocationFollow),
                Boolean.parseBoolean(defaultValue));
    }

    public static boolean isAutoRefreshStations(Context context) {
        String defaultValue = getStringResource(context, R.string.settings_mapAutoRefreshStations_default);
        return getPreferences(context).getBoolean(
                getStringResource(context, R.string.settings_mapAutoRefreshStations),
                Boolean.parseBoolean(defaultValue));
    }

    public static boolean isUseOfflineServer(Context context) {
        String defaultValue = getStringResource(context, R.string.settings_mapUseOfflineServer_default);
        return getPreferences(context).getBoolean(
                getStringResource(context, R.string.settings_mapUseOfflineServer),
                Boolean.parseBoolean(defaultValue));
    }

    private static String getStringResource(Context context, int resourceId) {
        return context.getString(resourceId);
    }

    private static SharedPreferences getPreferences(Context context) {
        // The file is looked up again on every call, so getters and setters share values only
        // because they build the same name from the same resource.
        return context.getSharedPreferences(
                context.getString(R.string.settings_settingsClass),
                Context.MODE_PRIVATE);
    }

    public static void setLocationFollow(Context context, boolean value) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(getStringResource(context, R.string.settings_mapLocationFollow), value);
        // apply changes the in-memory values at once and writes to disk in the background, so a
        // getter called right afterwards already sees the new value.
        editor.apply();
    }

    public static void setAutoRefreshStations(Context context, boolean value) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(getStringResource(context, R.string.settings_mapAutoRefreshStations), value);
        editor.apply();
    }

}

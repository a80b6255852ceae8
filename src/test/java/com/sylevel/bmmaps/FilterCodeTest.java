package com.sylevel.bmmaps;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FilterCodeTest {

    private static void set(Context context, int key, String value) {
        context.getSharedPreferences(context.getString(R.string.settings_settingsClass), Context.MODE_PRIVATE)
                .edit().putString(context.getString(key), value).commit();
    }

    @Test
    public void filterCodeFollowsTheMapFilterSettings() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("X-0-0-0-B-0", AppSettings.getFilterCode(context));

        set(context, R.string.settings_mapFilterType, "H-?");
        set(context, R.string.settings_mapFilterOrder, "A");
        set(context, R.string.settings_mapFilterStab, "B");
        context.getSharedPreferences(context.getString(R.string.settings_settingsClass), Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.settings_mapFilterShowSubsidence), true).commit();
        assertEquals("H-A-B-0-B-S", AppSettings.getFilterCode(context));

        // The order only fills the horizontal and vertical types.
        set(context, R.string.settings_mapFilterType, "TID");
        assertEquals("TID-B-0-B-S", AppSettings.getFilterCode(context));
    }
}

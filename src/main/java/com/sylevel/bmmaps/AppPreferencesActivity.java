/*
 * Hosts the app's settings screen, inflated from an XML resource into a named private
 * shared-preferences file. Change listeners tie the preferences together. The station filter type
 * enables or disables the display-order list and swaps its entries between horizontal and vertical
 * sets. The map type refuses the topo choice unless the upgrade is purchased, and the debug
 * checkbox switches Logger's debug mode. onCreate wires these listeners, shows the app version on
 * the About item and runs the filter-type listener once by hand, so the order list matches the
 * stored setting on entry.
 */
package com.sylevel.bmmaps;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sylevel.bmmaps.classes.CheckBoxPreferenceLongClick;
import com.sylevel.bmmaps.classes.Logger;
import com.sylevel.bmmaps.help.HelpDialog;
import com.sylevel.bmmaps.licensing.UpgradeDialog;

@SuppressWarnings("deprecation")
public class AppPreferencesActivity extends PreferenceActivity {

    /**
     * Stations filter order update
     */
    private final Preference.OnPreferenceChangeListener stationOrderListener = this::onStationOrderChanged;

    /**
     * Map display type change event
     */
    private final Preference.OnPreferenceChangeListener mapDisplayListener = this::onMapDisplayChanged;
    /**
     * Accepts the checkbox change only if Logger.debugEnabled equals the requested value after
     * setDebugEnabled runs; if the logger keeps its old state, returning false leaves the checkbox
     * unchanged.
     */
    private final Preference.OnPreferenceChangeListener dummyDebugListener = (preference, newValue) -> {
        Boolean newValBool = (Boolean) newValue;
        Logger.setDebugEnabled(newValBool);
        return newValBool == Logger.debugEnabled;
    };
    /**
     * Last upgrade dialog shown by checkUpgrade; replaced on each call that finds no purchase.
     */
    UpgradeDialog upgradeDialog;

    /**
     * Handles filter-type changes: "H-?" loads the horizontal order entries, "V-?" the vertical
     * ones, and anything else disables the order list. It always returns true, so the new filter
     * type is stored. onCreate also calls it directly and ignores the return value.
     */
    private boolean onStationOrderChanged(Preference preference, Object newValue) {
        Logger.enter("AppPreferencesActivity", "onStationOrderEnable.onPreferenceChange()");
        String newPrefVal = newValue.toString();
        Logger.debug("AppPreferencesActivity", "onStationOrderEnable.onPreferenceChange()",
                "-NEW PREF (stationDisplayOrder): " + newPrefVal);

        if (newPrefVal.equals("H-?")) {
            // Horizontal display order
            setOrderListToHoriz();
        } else if (newPrefVal.equals("V-?")) {
            // Vertical display order
            setOrderListToVert();
        } else {
            // Any other filter type has no display order
            disableOrderList();
        }
        Logger.exit("AppPreferencesActivity", "onStationOrderEnable.onPreferenceChange()");
        return true;
    }

    /**
     * Validates a map type change. For "usgs_topo" the value is kept only when the purchase check
     * passes; otherwise result is false and the ListPreference keeps its old value. Accepted
     * values are also written through AppSettings.setMapDisplayMapTypeFromString, besides the
     * preference's own storage.
     */
    private boolean onMapDisplayChanged(Preference preference, Object newValue) {
        boolean result = true;
        Logger.enter("AppPreferencesActivity", "onMapDisplayChange.onPreferenceChange()");
        String newPrefVal = newValue.toString();
        Logger.debug("AppPreferencesActivity", "onMapDisplayChange.onPreferenceChange()", "-NEW PREF (stationDisplayOrder): " + newPrefVal);

        // USGS topo map- check purchase status
        if (newPrefVal.equals("usgs_topo")) {
            // checkUpgrade shows the upgrade dialog when nothing is bought and returns at once
            // without waiting for it, so the topo choice is refused now and must be picked again
            // after buying.
            if (checkUpgrade() && AppSettings.isPurPre1(AppPreferencesActivity.this)) {
                // Upgraded or already purchased
                AppSettings.setMapDisplayMapTypeFromString(AppPreferencesActivity.this, newPrefVal);
            } else {
                // Not upgraded and not purchased
                result = false;
            }
        } else {
            // Any other selection
            AppSettings.setMapDisplayMapTypeFromString(AppPreferencesActivity.this, newPrefVal);
        }
        Logger.exit("AppPreferencesActivity", "onMapDisplayChange.onPreferenceChange()");
        return result;
    }

    /**
     * Disables the display order selection list.
     */
    private void disableOrderList() {
        Logger.enter("AppPreferencesActivity", "setOrderListDisabled()");
        // All three order-list helpers look the list up by the settings_mapFilterOrder key each
        // time instead of keeping it in a field.
        ListPreference listOrder = (ListPreference) findPreference(
                getString(R.string.settings_mapFilterOrder));
        listOrder.setEnabled(false);
        Logger.exit("AppPreferencesActivity", "setOrderListDisabled()");
    }

    private void setOrderListToHoriz() {
        Logger.enter("AppPreferencesActivity", "setOrderListToHoriz()");
        ListPreference listOrder = (ListPreference) findPreference(
                getString(R.string.settings_mapFilterOrder));
        listOrder.setEnabled(true);
        // Entries and entry values must come from arrays of equal length, since ListPreference
        // pairs them by index.
        listOrder.setEntries(R.array.static_listStationHOrderDisplay);
        listOrder.setEntryValues(R.array.static_listStationHOrderValues);
        Logger.exit("AppPreferencesActivity", "setOrderListToHoriz()");
    }

    private void setOrderListToVert() {
        Logger.enter("AppPreferencesActivity", "setOrderListToVert()");
        ListPreference listOrder = (ListPreference) findPreference(
                getString(R.string.settings_mapFilterOrder));
        listOrder.setEnabled(true);
        listOrder.setEntries(R.array.static_listStationVOrderDisplay);
        listOrder.setEntryValues(R.array.static_listStationVOrderValues);
        Logger.exit("AppPreferencesActivity", "setOrderListToVert()");
    }

    /**
     * Checks if the upgrade has been purchased; if not, shows the upgrade dialog.
     *
     * @return TRUE if the upgrade has been purchased,
     * FALSE otherwise
     */
    public boolean checkUpgrade() {
        Logger.enter("AppPreferencesActivity", "checkYahoo()");
        boolean result = false;
        // Returns false without a purchase. The dialog is non-cancelable, so back presses and
        // outside taps do not dismiss it.
        if (!AppSettings.isPurPre1(this)) {
            upgradeDialog = UpgradeDialog.newInstance();
            upgradeDialog.setCancelable(false);
            upgradeDialog.setShowsDialog(true);
            upgradeDialog.show(getFragmentManager(), "Upgrade");
        } else result = true;
        Logger.exit("AppPreferencesActivity", "checkYahoo()");
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.enter("AppPreferencesActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        Logger.debug("AppPreferencesActivity", "onCreate()", "Setting preference manager..");
        // Name and mode must be set before addPreferencesFromResource, so the inflated preferences
        // read and write that private file rather than the default shared preferences.
        getPreferenceManager().setSharedPreferencesName(getString(R.string.settings_settingsClass));
        getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
        addPreferencesFromResource(R.xml.app_preferences);

        Logger.debug("AppPreferencesActivity", "onCreate()", "Configuring ActionBar..");
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
        }

        Logger.debug("AppPreferencesActivity", "onCreate()", "Configuring events..");
        // Set the work performed when the list order setting changes
        ListPreference listStationOrder = (ListPreference) findPreference(
                getString(R.string.settings_mapFilterType));
        listStationOrder.setOnPreferenceChangeListener(stationOrderListener);

        // Set the work performed when the map display setting changes
        ListPreference listMapDisplayType = (ListPreference) findPreference(
                getString(R.string.settings_mapDisplayMapType));
        listMapDisplayType.setOnPreferenceChangeListener(mapDisplayListener);

        CheckBoxPreferenceLongClick dummyDebug = (CheckBoxPreferenceLongClick) findPreference(getString(R.string.settings_dummyDebug));
        dummyDebug.setOnPreferenceChangeListener(dummyDebugListener);
        // PreferenceActivity does not pass long presses to its preferences, so the list view gets
        // a listener that forwards them.
        getListView().setOnItemLongClickListener(itemLongClickListener);

        Logger.debug("AppPreferencesActivity", "onCreate()", "Configuring 'About' item..");
        Preference about = findPreference(getString(R.string.settings_dummyAbout));

        String version;
        try {
            String pkgName = this.getPackageName();
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    pkgName, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithCause("AppPreferencesActivity", "onCreate()", "Trying to get version #..", e);
            version = "..";
        }

        // The version shows as "v" plus versionName, or "v.." if the package lookup fails.
        about.setSummary("v" + version);
        Logger.debug("AppPreferencesActivity", "onCreate()", "Manually firing off event for child-controls..");
        // The change listener only fires on user edits, so it is called once here with the stored
        // filter type to set up the order list; nothing is saved by this call.
        stationOrderListener.onPreferenceChange(listStationOrder,
                AppSettings.getMapFilterType(AppPreferencesActivity.this));
        Logger.exit("AppPreferencesActivity", "onCreate()");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.enter("AppPreferencesActivity", "onCreateOptionsMenu()");
        boolean createMenu;
        // Order 99 places help after lower-ordered items, and it is shown in the action bar if
        // there is room.
        final MenuItem itmHelp = menu.add(0, R.id.mnuHelp, 99, getString(R.string.menu_help));
        itmHelp.setIcon(R.drawable.ic_menu_help);
        itmHelp.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        itmHelp.setTitleCondensed(getString(R.string.menu_help_c));
        createMenu = super.onCreateOptionsMenu(menu);

        Logger.exit("AppPreferencesActivity", "onCreateOptionsMenu()");
        return createMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.enter("AppPreferencesActivity", "onOptionsItemSelected()");
        boolean result = false;

        // Up finishes the screen, help opens the settings help dialog, and other items go to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            case R.id.mnuHelp:
                HelpDialog dialog = HelpDialog.newInstance(HelpDialog.HelpScreen.Settings);
                dialog.show(this.getFragmentManager(), "help");
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        Logger.exit("AppPreferencesActivity", "onOptionsItemSelected()");
        return result;
    }

    private final AdapterView.OnItemLongClickListener itemLongClickListener =
            (parent, view, position, id) -> {
                // Adapter items of a preference list are the Preference objects. A preference that
                // implements View.OnLongClickListener handles the press; otherwise returning false
                // leaves the press unconsumed.
                ListView listView = (ListView) parent;
                Object clicked = listView.getAdapter().getItem(position);
                if (clicked instanceof View.OnLongClickListener) {
                    return ((View.OnLongClickListener)clicked).onLongClick(listView);
                }
                else
                { return false; }
            };
}

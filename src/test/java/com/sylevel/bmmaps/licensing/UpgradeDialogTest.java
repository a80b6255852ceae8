/*
 * Drives the upgrade dialog through the app's UI. It opens the dialog from a Pro feature on the
 * Stations page or a Pro map type in settings, then cancels it, tries a purchase, and switches to
 * the licence-key dialog. TestApp.idle() runs the main-looper work that clicks and billing answers
 * post, so each result is checked after it.
 */
package com.sylevel.bmmaps.licensing;

import android.preference.ListPreference;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylevel.bmmaps.AppPreferencesActivity;
import com.sylevel.bmmaps.MainActivity;
import com.sylevel.bmmaps.R;
import com.sylevel.bmmaps.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {

    /** Picks the Stations page's offline file list, a Pro feature, and returns the upgrade dialog. */
    private static UpgradeDialog openFromStationsPage(MainActivity main) {
        main.setActivePage(1);
        TestApp.idle();
        ((Spinner) main.findViewById(R.id.spnStationLibrary)).setSelection(1);
        TestApp.idle();
        UpgradeDialog dialog = (UpgradeDialog) main.getFragmentManager().findFragmentByTag("Upgrade");
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    @Test
    public void upgradeDialogOffersPurchaseAndLicenceKey() {
        MainActivity main = TestApp.launch();
        UpgradeDialog dialog = openFromStationsPage(main);
        // Cancel dismisses the dialog and removes its fragment once the looper runs.
        dialog.getView().findViewById(R.id.appdialog_pur_cancel).performClick();
        TestApp.idle();
        assertNull(main.getFragmentManager().findFragmentByTag("Upgrade"));

        dialog = openFromStationsPage(main);
        View buy = dialog.getView().findViewById(R.id.appdialog_pur_ok);
        buy.performClick();
        // The buy button stays disabled while the purchase flow is pending.
        assertFalse(buy.isEnabled());
        TestApp.idle();
        // The billing client answers every purchase flow with BILLING_UNAVAILABLE and no purchase.
        // The dialog reports this as not approved and re-enables the button.
        assertEquals("Purchase was not approved. \ud83d\ude14", ShadowToast.getTextOfLatestToast());
        assertTrue(buy.isEnabled());

        TextView summary = dialog.getView().findViewById(R.id.appdialog_pur_summary);
        Spanned text = (Spanned) summary.getText();
        assertTrue(text.toString().contains("Enter your key"));
        // The summary's first clickable span opens the licence-key dialog, tagged "manual", in
        // place of the upgrade dialog.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(summary);
        TestApp.idle();
        assertTrue(((LicenseKeyDialog) main.getFragmentManager().findFragmentByTag("manual")).getDialog().isShowing());
        assertNull(main.getFragmentManager().findFragmentByTag("Upgrade"));
    }

    @Test
    public void purchaseButtonReachesTheStoreFromSettings() {
        MainActivity main = TestApp.launch();
        TestApp.chooseMenuItem(main, R.id.mnuSettings);
        AppPreferencesActivity settings = Robolectric.buildActivity(AppPreferencesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListPreference mapType = (ListPreference) settings.findPreference(settings.getString(R.string.settings_mapDisplayMapType));
        mapType.performClick(settings.getPreferenceScreen());
        TestApp.idle();
        // Choosing the usgs_topo map type opens the upgrade dialog inside the settings activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mapType.findIndexOfValue("usgs_topo"));
        TestApp.idle();

        UpgradeDialog dialog = (UpgradeDialog) settings.getFragmentManager().findFragmentByTag("Upgrade");
        // The client is not connected before the buy click. The click starts a connection whose
        // setup answer is posted, so the client is ready only after idle.
        assertFalse(dialog.billingClient.isReady());
        dialog.getView().findViewById(R.id.appdialog_pur_ok).performClick();
        TestApp.idle();
        assertTrue(dialog.billingClient.isReady());
    }
}

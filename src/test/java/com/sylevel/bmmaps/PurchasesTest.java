/*
 * Checks that the start-up purchase check leaves the upgrade flag off unless the store holds a
 * purchase it accepts, and shows a toast naming the reason for each refused case. It also checks
 * that cancelling a purchase gives the buy button back. Purchases are recorded on BillingClient's
 * static store before a launch, so each launch sees what the last recording left.
 */
package com.sylevel.bmmaps;

import android.view.View;
import android.widget.Spinner;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private static final String PRO = "com.sylevel.bmmaps.pre1";

    @After
    public void forgetPurchases() {
        // The recorded purchases are held statically on BillingClient, so without clearing them
        // here the next test would still see them.
        BillingClient.clearPurchases();
    }

    /** With the upgrade on, records one purchase in the store and starts the app again. */
    private static MainActivity assertRefusedAtStart(MainActivity running, String sku, int state, String toast) {
        AppSettings.setPurPre1(running, true);
        // Each call starts from an empty store and records one purchase, so the refusal comes from
        // that purchase alone.
        BillingClient.clearPurchases();
        BillingClient.recordPurchase(new Purchase(sku, state, "token", true, "{\"productId\":\"" + sku + "\"}", "c2lnbmF0dXJl"));
        ShadowToast.reset();
        MainActivity main = TestApp.launch();
        assertFalse(AppSettings.isPurPre1(main));
        assertTrue(ShadowToast.showedToast(toast));
        return main;
    }

    @Test
    public void startUpCheckLeavesTheUpgradeOffWithoutAVerifiedPurchase() {
        MainActivity main = TestApp.launch();
        AppSettings.setPurPre1(main, true);
        // The new launch runs the start-up check with no purchase recorded and turns the flag off;
        // the settings are shared, so the first activity reads the result.
        TestApp.launch();
        assertFalse(AppSettings.isPurPre1(main));

        // Even a purchased pro key is refused with this token and signature, so the check does
        // more than compare the product id.
        main = assertRefusedAtStart(main, PRO, Purchase.PurchaseState.PURCHASED,
                "Google Play returned invalid data. Pro features disabled. \ud83d\ude15");
        main = assertRefusedAtStart(main, PRO, Purchase.PurchaseState.PENDING,
                "Purchase is Pending. Please complete Transaction in Play Store! \ud83d\ude43");
        assertRefusedAtStart(main, "com.sylevel.bmmaps.other", Purchase.PurchaseState.PURCHASED,
                "Invalid Purchase Key. Contact Google Support! \ud83d\ude15");
    }

    @Test
    public void cancelledPurchaseReenablesTheButton() {
        MainActivity main = TestApp.launch();
        main.setActivePage(1);
        TestApp.idle();
        ((Spinner) main.findViewById(R.id.spnStationLibrary)).setSelection(2);
        TestApp.idle();
        View buy = main.getFragmentManager().findFragmentByTag("Upgrade").getView().findViewById(R.id.appdialog_pur_ok);
        buy.performClick();
        assertFalse(buy.isEnabled());

        main.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, ""), null);
        assertEquals("Purchase Canceled. \ud83d\ude14", ShadowToast.getTextOfLatestToast());
        assertTrue(buy.isEnabled());
    }
}

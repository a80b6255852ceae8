// Stand-in for the Google Play Billing library, used so the app can run under Robolectric.
package com.android.billingclient.api;

/**
 * Hears the answer to acknowledgePurchase.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}

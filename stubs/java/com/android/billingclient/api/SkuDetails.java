// Stand-in for the Google Play Billing library, used so the app can run under Robolectric.
package com.android.billingclient.api;

/**
 * A product the store offers.
 */
public final class SkuDetails {
    final String sku;
    final String type;

    /**
     * Holds no price or title, unlike the real class.
     */
    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }
}

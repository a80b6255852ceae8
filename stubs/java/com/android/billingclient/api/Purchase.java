// Stand-in for the Google Play Billing library, used so the app can run under Robolectric.
package com.android.billingclient.api;

import java.util.List;

/**
 * A purchase in the store. The app reads a() the original JSON, b() the purchase state,
 * c() the purchase token, d() the signature, e() the SKU and f() whether it is acknowledged.
 */
public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    /** The purchases a query found, read as a(). */
    public static final class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> a() {
            return purchases;
        }
    }

    private final String sku;
    private final int purchaseState;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;
    boolean acknowledged;

    /**
     * Fields are set apart from the JSON, which the real Purchase parses them from.
     */
    public Purchase(String sku, int purchaseState, String purchaseToken, boolean acknowledged,
                    String originalJson, String signature) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String a() {
        return originalJson;
    }

    public int b() {
        return purchaseState;
    }

    public String c() {
        return purchaseToken;
    }

    public String d() {
        return signature;
    }

    public String e() {
        return sku;
    }

    public boolean f() {
        return acknowledged;
    }
}

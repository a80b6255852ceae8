// Stand-in for the Google Play Billing library, used so the app can run under Robolectric.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A store that takes no payments. Setting up the connection succeeds; there are no purchases
 * unless a test records one with recordPurchase; product details come back for every SKU asked;
 * a purchase flow ends in the PurchasesUpdatedListener with BILLING_UNAVAILABLE and no purchase.
 * Answers come on the main looper, as the real client's do. The app builds a client with
 * newBuilder(context).setListener(listener).b().a() and ends its connection with b().
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Enables pending purchases; the stand-in keeps no other kind. */
        public Builder b() {
            return this;
        }

        /** Builds the client. */
        public BillingClient a() {
            // Builds without a listener or pending purchases; the real builder throws.
            return new BillingClient(listener);
        }
    }

    /** Purchases recorded by tests; shared by every client, as a device's store account is. */
    private static final List<Purchase> recordedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests: records a purchase that every client's queryPurchases returns from now on. */
    public static void recordPurchase(Purchase purchase) {
        recordedPurchases.add(purchase);
    }

    /** For tests: forgets every recorded purchase. */
    public static void clearPurchases() {
        recordedPurchases.clear();
    }

    /**
     * Always OK and never disconnects; the real client may report failure or disconnection.
     */
    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Ends the connection. */
    public void b() {
        ready = false;
    }

    /**
     * Needs no connection and ignores skuType; the real client answers SERVICE_DISCONNECTED when
     * not ready.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(recordedPurchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        handler.post(() -> {
            for (Purchase purchase : recordedPurchases) {
                if (Objects.equals(purchase.c(), params.purchaseToken)) {
                    purchase.acknowledged = true;
                }
            }
            listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, params.type));
        }
        handler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    /** Starts a purchase flow, which the store answers with BILLING_UNAVAILABLE and no purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> {
            if (purchasesListener != null) {
                purchasesListener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "This store takes no payments."),
                        null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }
}

// Stand-in for the Google Play Billing library, used so the app can run under Robolectric.
package com.android.billingclient.api;

/**
 * Which purchase to acknowledge. Built with b(), then the builder's b(token) and a().
 */
public final class AcknowledgePurchaseParams {
    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        /** Sets the token of the purchase to acknowledge. */
        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** Builds the parameters. */
        public AcknowledgePurchaseParams a() {
            // Accepts a null token, where the real builder throws.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }

    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder b() {
        return new Builder();
    }
}

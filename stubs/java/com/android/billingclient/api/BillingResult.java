// Stand-in for the Google Play Billing library, used so the app can run under Robolectric.
package com.android.billingclient.api;

/**
 * The answer to a billing request: a BillingResponseCode, read as b() or getResponseCode(), and a
 * debug message, read as a() or getDebugMessage().
 */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int b() {
        return responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String a() {
        return debugMessage;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}

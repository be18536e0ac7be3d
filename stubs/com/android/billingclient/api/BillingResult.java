package com.android.billingclient.api;

/** Stand-in for Google Play billing's result (not served here): its response code, 0 for OK. */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}

package com.android.billingclient.api;

/** Stand-in for Google Play billing's connection listener (not served here). */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

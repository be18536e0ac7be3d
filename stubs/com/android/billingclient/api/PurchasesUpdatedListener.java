package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play billing's purchase listener (not served here). */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play billing's purchase (not served here): the store's purchase JSON. */
public class Purchase {
    private final String originalJson;

    Purchase(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}

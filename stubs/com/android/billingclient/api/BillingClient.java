/*
 * Answers every call at once from PlayStore's static lists, with response code 0 and no connection
 * to a store.
 */
package com.android.billingclient.api;

import android.content.Context;

import com.android.vending.billing.PlayStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play's BillingClient (billing, not served here): it connects at once and
 * answers from PlayStore's purchases and product details.
 */
public class BillingClient {
    private boolean ready;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(0));
    }

    public boolean isReady() {
        return ready;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (String json : PlayStore.purchases) {
            list.add(new Purchase(json));
        }
        return new Purchase.PurchasesResult(list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String json : PlayStore.detailsFor(params.skusList)) {
            list.add(new SkuDetails(json));
        }
        listener.onSkuDetailsResponse(new BillingResult(0), list);
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * The listener is ignored in this stub, unlike the real client, which reports purchase
         * updates to it.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}

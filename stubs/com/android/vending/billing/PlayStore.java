package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Play's side of billing (not served here): the purchases and product details
 * that both billing paths answer from, empty (unpaid) until a run's own call adds some; and the
 * legacy billing service that a run binds where a device would.
 */
public class PlayStore extends IInAppBillingService.Stub {
    private static final int OK = 0;

    /** Purchases as the store's purchase JSON. */
    public static final List<String> purchases = new CopyOnWriteArrayList<>();
    /** Product details JSON by product id. */
    public static final Map<String, String> skuDetails = new ConcurrentHashMap<>();

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return OK;
    }

    /** The details held for the ids asked, in their order; ids without details are left out. */
    public static ArrayList<String> detailsFor(List<String> ids) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : ids) {
            if (skuDetails.containsKey(id)) {
                details.add(skuDetails.get(id));
            }
        }
        return details;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", OK);
        response.putStringArrayList("DETAILS_LIST", detailsFor(skusBundle.getStringArrayList("ITEM_ID_LIST")));
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", OK);
        // Unlike Play's service, no item or signature lists and no continuation token are
        // returned.
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
        return response;
    }
}

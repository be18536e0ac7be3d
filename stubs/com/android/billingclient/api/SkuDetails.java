package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Google Play billing's product details (not served here): the store's JSON. */
public class SkuDetails {
    private final String originalJson;

    SkuDetails(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getSku() {
        try {
            // Parsed on each call; Play billing parses the JSON in its constructor.
            return new JSONObject(originalJson).getString("productId");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }
}

/*
 * Keeps a copy of the product ids, but ignores setType's type, which the real query requires.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play billing's product details query (not served here). */
public class SkuDetailsParams {
    List<String> skusList = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setType(String type) {
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            params.skusList = new ArrayList<>(skusList);
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}

// Stand-in for Google Play Billing: a product's details; none is ever found.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {

    public static final class SubscriptionOfferDetails {

        private SubscriptionOfferDetails() {
        }

        public String getOfferToken() {
            return "";
        }
    }

    private ProductDetails() {
    }

    public String getProductId() {
        return "";
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return Collections.emptyList();
    }
}

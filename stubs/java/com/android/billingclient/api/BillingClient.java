// Stand-in for Google Play Billing: the client; it connects and finds the products asked for but no purchase, and a purchase flow never completes.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class Builder {

        private Builder() {
        }

        /**
         * Drops the listener, so nothing ever calls onPurchasesUpdated; the library sends purchase
         * results to it.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            found.add(new ProductDetails(product.productId));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Always reports no purchases, where the library returns the user's owned ones.
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), Collections.<Purchase>emptyList());
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Fails at once without showing a purchase screen; the library normally returns OK and
        // opens Play's purchase UI.
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
    }
}

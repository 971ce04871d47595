// Stand-in for Google Play Billing: the parameters of a product details query.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {

    public static final class Product {

        public static final class Builder {

            private Builder() {
            }

            public Builder setProductId(String productId) {
                return this;
            }

            public Builder setProductType(String productType) {
                return this;
            }

            public Product build() {
                return new Product();
            }
        }

        private Product() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setProductList(List<Product> productList) {
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams();
        }
    }

    private QueryProductDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}

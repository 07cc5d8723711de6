/*
 * Holds the single product type a purchases query covers; the value passes through
 * Builder.setProductType and build into this immutable object.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Parameters of {@link BillingClient#queryPurchasesAsync}: the type of products whose purchases
 * are queried.
 */
public final class QueryPurchasesParams {
    @NonNull
    @BillingClient.ProductType
    private final String productType;

    private QueryPurchasesParams(@NonNull String productType) {
        this.productType = productType;
    }

    @NonNull
    @BillingClient.ProductType
    public String getProductType() {
        return productType;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        private Builder() {
        }

        @NonNull
        public Builder setProductType(@NonNull @BillingClient.ProductType String productType) {
            // A later call replaces the earlier type, and the value itself is not checked at run
            // time.
            this.productType = productType;
            return this;
        }

        /**
         * @throws IllegalArgumentException if no product type was set.
         */
        @NonNull
        public QueryPurchasesParams build() throws IllegalArgumentException {
            // Only null is rejected, so an empty string builds. A builder may build several times,
            // each time with the type it holds then.
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return new QueryPurchasesParams(productType);
        }
    }
}

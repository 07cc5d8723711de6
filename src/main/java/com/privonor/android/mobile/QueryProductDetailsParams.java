/*
 * Describes a product details query as an immutable list of products, each an ID paired with a
 * product type. Callers build each Product with its Builder, collect the products in a list, pass
 * the list to QueryProductDetailsParams.Builder and call build. Both builders throw
 * IllegalArgumentException when a required value was never set. The outer build keeps an
 * unmodifiable copy of the list.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Parameters of {@link BillingClient#queryProductDetailsAsync}: the products to query, in the
 * order the response follows.
 */
public final class QueryProductDetailsParams {
    @NonNull
    private final List<Product> productList;

    private QueryProductDetailsParams(@NonNull List<Product> productList) {
        this.productList = productList;
    }

    @NonNull
    public List<Product> getProductList() {
        // Returns the copy taken in build, which is unmodifiable, so add or remove on it throws
        // UnsupportedOperationException.
        return productList;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Product> productList;

        private Builder() {
        }

        @NonNull
        public Builder setProductList(@NonNull List<Product> productList) {
            // Only the reference is kept until build, so changes the caller makes to the list
            // before build are included.
            this.productList = productList;
            return this;
        }

        /**
         * @throws IllegalArgumentException if no product list was set.
         */
        @NonNull
        public QueryProductDetailsParams build() throws IllegalArgumentException {
            // An empty list passes this check. A list holding a null element makes List.copyOf
            // throw NullPointerException instead.
            if (productList == null) {
                throw new IllegalArgumentException("Product list must be set");
            }
            // Copied, so changing the caller's list afterwards does not change the params.
            return new QueryProductDetailsParams(List.copyOf(productList));
        }
    }

    /**
     * A product to query: its ID and the type it is requested as.
     */
    public static final class Product {
        @NonNull
        private final String productId;
        @NonNull
        @BillingClient.ProductType
        private final String productType;

        private Product(@NonNull String productId, @NonNull String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        @NonNull
        public String getProductId() {
            return productId;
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
            private String productId;
            private String productType;

            private Builder() {
            }

            @NonNull
            public Builder setProductId(@NonNull String productId) {
                this.productId = productId;
                return this;
            }

            @NonNull
            public Builder setProductType(@NonNull @BillingClient.ProductType String productType) {
                this.productType = productType;
                return this;
            }

            /**
             * @throws IllegalArgumentException if the product ID or type is missing.
             */
            @NonNull
            public Product build() throws IllegalArgumentException {
                // The ID is checked first, so a builder with neither value set reports the missing
                // ID. Empty strings pass both checks.
                if (productId == null) {
                    throw new IllegalArgumentException("Product ID must be provided");
                }
                if (productType == null) {
                    throw new IllegalArgumentException("Product type must be provided");
                }
                // Each call builds a new Product from the current values, so one builder can be
                // reused after a setter changes a value.
                return new Product(productId, productType);
            }
        }
    }
}

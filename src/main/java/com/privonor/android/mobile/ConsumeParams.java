/*
 * Carries the purchase token that a consume call acts on, built through a builder that holds a
 * mutable token until build copies it into an immutable instance. Calling build before
 * setPurchaseToken throws, so every instance has a non-null token.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Parameters of {@link BillingClient#consumeAsync}: the token of the purchase to consume.
 */
public final class ConsumeParams {
    @NonNull
    private final String purchaseToken;

    private ConsumeParams(@NonNull String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        @NonNull
        public Builder setPurchaseToken(@NonNull String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * @throws IllegalArgumentException if no purchase token was set.
         */
        @NonNull
        public ConsumeParams build() throws IllegalArgumentException {
            // A token set back to null after an earlier value also fails here, since only the last
            // value set counts.
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            return new ConsumeParams(purchaseToken);
        }
    }
}

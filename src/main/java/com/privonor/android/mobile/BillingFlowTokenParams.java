package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Immutable request for a billing flow that pays with a payment token the caller already holds,
 * built only through Builder. build() guarantees a non-empty payment token.
 */
public final class BillingFlowTokenParams {
    @NonNull
    private final String paymentToken;
    @Nullable
    private final String developerPayload;
    @Nullable
    private final BillingFlowCanceller canceller;
    @Nullable
    private final Boolean invokePurchasesUpdatedIfOrderIdMissingOverride;

    private BillingFlowTokenParams(
            @NonNull String paymentToken,
            @Nullable String developerPayload,
            @Nullable BillingFlowCanceller canceller,
            @Nullable Boolean invokePurchasesUpdatedIfOrderIdMissingOverride) {
        this.paymentToken = paymentToken;
        this.developerPayload = developerPayload;
        this.canceller = canceller;
        this.invokePurchasesUpdatedIfOrderIdMissingOverride = invokePurchasesUpdatedIfOrderIdMissingOverride;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    String getPaymentToken() {
        return paymentToken;
    }

    @Nullable
    String getDeveloperPayload() {
        return developerPayload;
    }

    /** Caller-supplied cancellation handle; {@code null} if none was set. */
    @Nullable
    BillingFlowCanceller getCanceller() {
        return canceller;
    }

    /**
     * Overrides the payments config's invokePurchasesUpdatedIfOrderIdMissing for this flow;
     * {@code null} keeps the config value.
     */
    @Nullable
    Boolean getInvokePurchasesUpdatedIfOrderIdMissingOverride() {
        return invokePurchasesUpdatedIfOrderIdMissingOverride;
    }

    public static final class Builder {
        private String paymentToken = null;
        private String developerPayload = null;
        @Nullable
        private BillingFlowCanceller canceller = null;
        @Nullable
        private Boolean invokePurchasesUpdatedIfOrderIdMissingOverride = null;

        Builder() {
        }

        public Builder setPaymentToken(@NonNull String paymentToken) {
            this.paymentToken = paymentToken;
            return this;
        }

        public Builder setDeveloperPayload(@Nullable String developerPayload) {
            this.developerPayload = TextUtils.isEmpty(developerPayload) ? null : developerPayload;
            return this;
        }

        /**
         * Sets the handle through which the caller may request cancellation of the
         * started billing flow; {@code null} for none.
         */
        public Builder setCanceller(@Nullable BillingFlowCanceller canceller) {
            this.canceller = canceller;
            return this;
        }

        /**
         * Overrides the payments config's invokePurchasesUpdatedIfOrderIdMissing for this flow;
         * {@code null} keeps the config value.
         */
        public Builder setInvokePurchasesUpdatedIfOrderIdMissingOverride(@Nullable Boolean override) {
            this.invokePurchasesUpdatedIfOrderIdMissingOverride = override;
            return this;
        }

        /**
         * @throws IllegalArgumentException
         *      If the payment token is missing or empty.
         */
        @NonNull
        public BillingFlowTokenParams build() {
            if (TextUtils.isEmpty(paymentToken)) {
                throw new IllegalArgumentException("Payment token cannot be empty");
            }
            return new BillingFlowTokenParams(
                    paymentToken,
                    developerPayload,
                    canceller,
                    invokePurchasesUpdatedIfOrderIdMissingOverride);
        }
    }
}

/*
 * Holds the inputs for one billing flow: a non-empty list of per-product parameters, optional
 * subscription-update parameters, optional account, profile, payload, transaction and tracking
 * strings, custom key/value parameters, a forced payment method id and a cancellation handle.
 * Callers fill a mutable Builder and call build(). build() checks the custom parameters, then
 * checks that every product after the first matches the first on product type (PLAY_PASS_SUBS
 * entries excepted) and on package display name. It then builds the subscription-update
 * parameters, if any were set, and only after that calls the package-private constructor. The
 * nested ProductDetailsParams and SubscriptionUpdateParams use the same builder-then-build pattern
 * and reject missing or contradictory input with IllegalArgumentException.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * All fields are final and package-private, so same-package code reads them directly. Every string
 * field set through the builder is either null or non-empty, because each of the six string
 * setters maps a null or empty argument to null.
 */
public final class BillingFlowParams {
    final boolean isOfferPersonalized;
    final String obfuscatedAccountId;
    final String obfuscatedProfileId;
    /**
     * When built through Builder.build() this is never empty, and it is the ArrayList copy made in
     * setProductDetailsParamsList, so later edits to the caller's own list are not seen here.
     */
    final List<ProductDetailsParams> productDetailsParamsList;
    /**
     * Null when no subscription-update parameters were set on the builder.
     */
    final SubscriptionUpdateParams subscriptionUpdateParams;
    final String developerPayload;
    final String externalTransactionId;
    final String externalTransactionToken;
    final String trackingId;
    /**
     * Through Builder.build() every key is non-empty and not reserved, every value is non-null,
     * and entries keep the order in which they were added.
     */
    final Map<String, String> customParameters;
    /**
     * Boxed so that null can mean no forced payment method.
     */
    final Integer paymentMethodId;
    final BillingFlowCanceller canceller;

    /** Caller-supplied cancellation handle; {@code null} if none was set. */
    @Nullable
    BillingFlowCanceller getCanceller() {
        return canceller;
    }

    /**
     * The fresh builder has no product list, so calling build() on it throws until a non-empty
     * list is set.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Identifies the subscription being replaced by exactly one of an old purchase token or an
     * original external transaction id, together with a replacement mode.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    static final class SubscriptionUpdateParams {

        /**
         * Source-retained, so it has no effect at runtime; setSubscriptionReplacementMode stores
         * any int unchanged, with no range check.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ReplacementMode {
            int UNKNOWN_REPLACEMENT_MODE = 0;
            int WITH_TIME_PRORATION = 1;
            int CHARGE_PRORATED_PRICE = 2;
            int WITHOUT_PRORATION = 3;
            int CHARGE_FULL_PRICE = 5;
            int DEFERRED = 6;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private Optional<String> maybeOldPurchaseToken;
            private Optional<String> maybeOriginalExternalTransactionId;
            @ReplacementMode
            private int subscriptionReplacementMode;

            /**
             * Starts with neither identifier set, so build() throws until exactly one identifier
             * setter has been called; the mode defaults to UNKNOWN_REPLACEMENT_MODE (0).
             */
            private Builder() {
                maybeOldPurchaseToken = Optional.empty();
                maybeOriginalExternalTransactionId = Optional.empty();
                subscriptionReplacementMode = SubscriptionUpdateParams.ReplacementMode.UNKNOWN_REPLACEMENT_MODE;
            }

            /**
             * Copies an existing instance's three fields. The outer
             * Builder.setSubscriptionUpdateParams keeps such a builder, and the outer build()
             * calls build() on it, so the one-identifier rule is checked again at that point.
             */
            private Builder(SubscriptionUpdateParams subscriptionUpdateParams) {
                this.maybeOldPurchaseToken = subscriptionUpdateParams.maybeOldPurchaseToken;
                this.maybeOriginalExternalTransactionId =
                    subscriptionUpdateParams.maybeOriginalExternalTransactionId;
                this.subscriptionReplacementMode =
                    subscriptionUpdateParams.subscriptionReplacementMode;
            }

            /**
             * A null argument throws NullPointerException from Optional.of. A later call replaces
             * the earlier token, and also setting the original external transaction id makes
             * build() throw.
             */
            public Builder setOldPurchaseToken(@NonNull String oldPurchaseToken) {
                maybeOldPurchaseToken = Optional.of(oldPurchaseToken);
                return this;
            }

            public Builder setOriginalExternalTransactionId(
                @NonNull String originalExternalTransactionId) {
                maybeOriginalExternalTransactionId = Optional.of(originalExternalTransactionId);
                return this;
            }

            public Builder setSubscriptionReplacementMode(
                @ReplacementMode int subscriptionReplacementMode) {
                this.subscriptionReplacementMode = subscriptionReplacementMode;
                return this;
            }

            /**
             * @throws IllegalArgumentException
             *      If both or neither of the old purchase token and the original external
             *      transaction id are set.
             */
            @NonNull
            BillingFlowParams.SubscriptionUpdateParams build() {
                // Both identifiers present: rejected with the "not both" message.
                if (maybeOldPurchaseToken.isPresent()
                    && maybeOriginalExternalTransactionId.isPresent()) {
                    throw new IllegalArgumentException(
                        "Please provide Old SKU purchase information(token/id)"
                            + " or original external transaction id, not both");
                }
                // After the first check, equal presence can only mean both are absent, so this
                // rejects the case where no identifier was given.
                if (maybeOldPurchaseToken.isPresent()
                    == maybeOriginalExternalTransactionId.isPresent()) {
                    throw new IllegalArgumentException(
                        "Old SKU purchase information(token/id) or original external"
                            + " transaction id must be provided");
                }
                // Reached only when exactly one of the two identifiers is present.
                return new BillingFlowParams.SubscriptionUpdateParams(
                    maybeOldPurchaseToken,
                    maybeOriginalExternalTransactionId,
                    subscriptionReplacementMode);
            }
        }

        private final Optional<String> maybeOldPurchaseToken;
        private final Optional<String> maybeOriginalExternalTransactionId;
        @ReplacementMode
        private final int subscriptionReplacementMode;

        private SubscriptionUpdateParams(
            @NonNull Optional<String> maybeOldPurchaseToken,
            @NonNull Optional<String> maybeOriginalExternalTransactionId,
            int subscriptionReplacementMode) {
            this.maybeOldPurchaseToken = maybeOldPurchaseToken;
            this.maybeOriginalExternalTransactionId = maybeOriginalExternalTransactionId;
            this.subscriptionReplacementMode = subscriptionReplacementMode;
        }
    }

    /**
     * One product entry of a flow: its product details, an offer token and a quantity of at least
     * 1.
     */
    public static final class ProductDetailsParams {

        @NonNull
        public ProductDetails getProductDetails() {
            return productDetails;
        }

        /** See {@link ProductDetailsParams.Builder#setOfferToken(String)}. */
        @Nullable
        public String getOfferToken() {
            return offerToken;
        }

        /** See {@link ProductDetailsParams.Builder#setQuantity(int)}. */
        public int getQuantity() {
            return quantity;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;
            @Nullable
            private String offerToken;
            private int quantity;

            /**
             * quantity starts at 1, so build() yields a valid quantity even if setQuantity is
             * never called.
             */
            private Builder() {
                productDetails = null;
                offerToken = null;
                quantity = 1;
            }

            public Builder setQuantity(int quantity) {
                // Zero and negative values throw and leave the previous quantity in place. For
                // example, setQuantity(0) throws and setQuantity(3) stores 3.
                if (quantity < 1) {
                    throw new IllegalArgumentException(
                        "Quantity must be at least 1 (quantity=" + quantity + ")");
                } else {
                    this.quantity = quantity;
                }
                return this;
            }

            /** Stores the trimmed token, or {@code null} if it is null or blank. */
            Builder setOfferToken(@Nullable String offerToken) {
                // For example, "  abc " is stored as "abc", and "   " is stored as null.
                this.offerToken =
                    Optional.ofNullable(offerToken)
                        .map(String::trim)
                        .filter(trimmedOfferToken -> !TextUtils.isEmpty(trimmedOfferToken))
                        .orElse(null);
                return this;
            }

            /**
             * Also replaces any offer token set earlier. The new token is the one-time-purchase
             * offer's id token when that is present and non-empty, and null otherwise, so a custom
             * token must be set after this call.
             */
            public Builder setProductDetails(@NonNull ProductDetails productDetails) {
                this.productDetails = productDetails;
                return setOfferToken(
                    Optional.ofNullable(productDetails.getOneTimePurchaseOfferDetails())
                        .flatMap(
                            otpOfferDetails ->
                                Optional.of(otpOfferDetails.getOfferIdToken())
                                    .filter(offerIdToken -> !TextUtils.isEmpty(offerIdToken)))
                        .orElse(null));
            }

            /**
             * @throws IllegalArgumentException
             *      If the provided data is invalid.
             */
            @NonNull
            public ProductDetailsParams build() throws IllegalArgumentException {
                // Only the product details are required; the offer token and quantity have
                // defaults.
                if (productDetails == null) {
                    throw new IllegalArgumentException(
                        "ProductDetails is required for constructing ProductDetailsParams");
                }
                // A null token is stored as an empty string, so getOfferToken on a built instance
                // returns "" rather than null.
                return new ProductDetailsParams(
                    productDetails, offerToken == null ? "" : offerToken, quantity);
            }
        }

        private final ProductDetails productDetails;
        @Nullable
        private final String offerToken;
        private final int quantity;

        private ProductDetailsParams(
            @NonNull ProductDetails productDetails,
            @NonNull String offerToken,
            int quantity) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
            this.quantity = quantity;
        }
    }

    /**
     * Nothing is checked until build(), and build() leaves the builder's state unchanged, so
     * repeated calls check the same values again.
     */
    public static final class Builder {
        private boolean isOfferPersonalized = false;
        private String obfuscatedAccountId = null;
        private String obfuscatedProfileId = null;
        private String developerPayload = null;
        private String externalTransactionId = null;
        private String externalTransactionToken = null;
        private String trackingId = null;
        /**
         * Insertion order lets build() report the first bad key, and the built instance's copy
         * keeps that order.
         */
        private final Map<String, String> customParameters = new LinkedHashMap<>();
        private Integer paymentMethodId = null;
        @Nullable
        private BillingFlowCanceller canceller;
        /**
         * Stays empty until setProductDetailsParamsList receives a non-empty list; build() throws
         * while it is empty.
         */
        private Optional<List<ProductDetailsParams>> maybeProductDetailsParamsList;
        private SubscriptionUpdateParams.Builder subscriptionUpdateParamsBuilder;

        /**
         * Package-private, so callers outside the package get builders through
         * BillingFlowParams.newBuilder().
         */
        Builder() {
            maybeProductDetailsParamsList = Optional.empty();
        }

        /**
         * Package-private, unlike most setters here; the flag defaults to false.
         */
        Builder setIsOfferPersonalized(boolean isOfferPersonalized) {
            this.isOfferPersonalized = isOfferPersonalized;
            return this;
        }

        /**
         * Null or empty input is stored as null, the same mapping that every string setter in this
         * builder applies.
         */
        public Builder setObfuscatedAccountId(@Nullable String obfuscatedAccountId) {
            this.obfuscatedAccountId = TextUtils.isEmpty(obfuscatedAccountId) ? null : obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(@Nullable String obfuscatedProfileId) {
            this.obfuscatedProfileId = TextUtils.isEmpty(obfuscatedProfileId) ? null : obfuscatedProfileId;
            return this;
        }

        public Builder setProductDetailsParamsList(
            @NonNull List<ProductDetailsParams> productDetailsParamsList) {
            // An empty list leaves the Optional empty and so clears any list set earlier. A
            // non-empty list is copied into a new ArrayList. Null elements are kept here and
            // rejected later in build().
            this.maybeProductDetailsParamsList =
                Optional.of(productDetailsParamsList)
                    .filter(detailsList -> !detailsList.isEmpty())
                    .map(detailsList -> new ArrayList<>(productDetailsParamsList));
            return this;
        }

        @RestrictTo(RestrictTo.Scope.LIBRARY)
        Builder setSubscriptionUpdateParams(
            @NonNull SubscriptionUpdateParams subscriptionUpdateParams) {
            // Keeps a builder rather than the instance, so build() runs
            // SubscriptionUpdateParams.Builder.build() again. No setter clears this once it is
            // set.
            this.subscriptionUpdateParamsBuilder =
                new SubscriptionUpdateParams.Builder(subscriptionUpdateParams);
            return this;
        }

        public Builder setDeveloperPayload(@Nullable String developerPayload) {
            this.developerPayload = TextUtils.isEmpty(developerPayload) ? null : developerPayload;
            return this;
        }

        public Builder setExternalTransactionId(@Nullable String externalTransactionId) {
            this.externalTransactionId = TextUtils.isEmpty(externalTransactionId) ? null : externalTransactionId;
            return this;
        }

        public Builder setTrackingId(@Nullable String trackingId) {
            this.trackingId = TextUtils.isEmpty(trackingId) ? null : trackingId;
            return this;
        }

        public Builder setCustomParameters(@Nullable Map<String, String> customParameters) {
            // Replaces the whole map rather than merging into it: earlier entries are dropped
            // first, and a null map leaves it empty.
            this.customParameters.clear();
            if (customParameters != null) {
                this.customParameters.putAll(customParameters);
            }
            return this;
        }

        public Builder addCustomParameter(@NonNull String key, @Nullable String value) {
            // A repeated key overwrites the earlier value but keeps the key's first insertion
            // position. Empty keys, reserved keys and null values are accepted here and rejected
            // only in build().
            this.customParameters.put(key, value);
            return this;
        }

        /**
         * Null means no forced payment method; any other value is stored without a range check.
         */
        public Builder setForcePaymentMethodId(@Nullable Integer paymentMethodId) {
            this.paymentMethodId = paymentMethodId;
            return this;
        }

        public Builder setExternalTransactionToken(@Nullable String externalTransactionToken) {
            this.externalTransactionToken =
                TextUtils.isEmpty(externalTransactionToken) ? null : externalTransactionToken;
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
         * @throws IllegalArgumentException
         *      If the provided data is invalid.
         */
        @NonNull
        public BillingFlowParams build() {
            // Custom parameters are validated here rather than in the setters. Iteration
            // follows the LinkedHashMap insertion order, so the error names the first
            // offending key.
            for (Map.Entry<String, String> entry : customParameters.entrySet()) {
                // Neither addCustomParameter nor setCustomParameters checks keys, so a null key
                // can reach this point; that is why key is tested for null as well as for
                // emptiness.
                String key = entry.getKey();
                if (key == null || key.isEmpty()) {
                    throw new IllegalArgumentException(
                        "Rejected a custom parameter with an empty key");
                }
                // Keys listed in RESERVED_KEY_SETTERS are refused, and the message names the
                // setter that the map pairs with that key.
                if (BillingClientImplPrivonor.CustomParams.RESERVED_KEY_SETTERS.containsKey(key)) {
                    String setter = BillingClientImplPrivonor.CustomParams.RESERVED_KEY_SETTERS.get(key);
                    throw new IllegalArgumentException(StringUtils.format(
                        "Rejected a custom parameter whose key the SDK reserves,"
                            + " set the value with the setter instead (key=%s setter=%s)",
                        key,
                        setter));
                }
                if (entry.getValue() == null) {
                    throw new IllegalArgumentException(StringUtils.format(
                        "Rejected a custom parameter with a null value (key=%s)", key));
                }
            }
            // The Optional is empty exactly when no non-empty list was set, which leads to the
            // orElseThrow at the end.
            return maybeProductDetailsParamsList
                .map(
                    productDetailsParamsList -> {
                        // The first entry is the reference: every later entry must match its
                        // product type and package display name. A null first entry throws here.
                        var maybeProductDetails =
                            Optional.ofNullable(productDetailsParamsList.get(0))
                                .map(ProductDetailsParams::getProductDetails);
                        if (!maybeProductDetails.isPresent()) {
                            throw new IllegalArgumentException("ProductDetailsParams cannot be null");
                        }
                        var productDetails = maybeProductDetails.get();
                        var productType = productDetails.getProductType();
                        var productPackageName = productDetails.getPackageDisplayName();
                        // Entries after the first are checked in order. The mapper returns null
                        // for a valid entry, the nonNull filter drops those, and findFirst keeps
                        // the first error. Example: with types A, PLAY_PASS_SUBS, B, where B
                        // differs from A, the second entry passes and the third fails with the
                        // ProductType message.
                        var maybeError =
                            productDetailsParamsList.stream()
                                .skip(1)
                                .map(
                                    (ProductDetailsParams productDetailsParams) -> {
                                        if (productDetailsParams == null) {
                                            return Error.of("ProductDetailsParams cannot be null");
                                        }
                                        var curProductDetails = productDetailsParams.getProductDetails();
                                        // A PLAY_PASS_SUBS entry passes the type check whatever
                                        // the first entry's type is, but the package-name check
                                        // below still applies to it.
                                        if (!curProductDetails.getProductType().equals(BillingClient.ProductType.PLAY_PASS_SUBS)
                                            && !curProductDetails.getProductType().equals(productType)) {
                                            return Error.of("All products must have same ProductType");
                                        }
                                        if (!curProductDetails.getPackageDisplayName().equals(productPackageName)) {
                                            return Error.of("All products must have the same package name");
                                        }
                                        return null;
                                    })
                                .filter(Objects::nonNull)
                                .findFirst();
                        if (maybeError.isPresent()) {
                            // The stream is lazy, so entries after the first failing one are never
                            // checked; the Error's toString() becomes the exception message.
                            throw new IllegalArgumentException(maybeError.get().toString());
                        }
                        // Built only after the products pass their checks, so a
                        // subscription-update error is reported only for a valid product list.
                        SubscriptionUpdateParams subscriptionUpdateParams =
                            subscriptionUpdateParamsBuilder != null ? subscriptionUpdateParamsBuilder.build() : null;
                        return new BillingFlowParams(
                            isOfferPersonalized,
                            obfuscatedAccountId,
                            obfuscatedProfileId,
                            productDetailsParamsList,
                            subscriptionUpdateParams,
                            developerPayload,
                            externalTransactionId,
                            externalTransactionToken,
                            trackingId,
                            customParameters,
                            paymentMethodId,
                            canceller);
                    })
                .orElseThrow(
                    () -> new IllegalArgumentException("ProductDetailsParams list cannot be empty"));
        }
    }

    /**
     * Within this file, only Builder.build() calls this constructor.
     */
    BillingFlowParams(
            boolean isOfferPersonalized,
            String obfuscatedAccountId,
            String obfuscatedProfileId,
            @NonNull List<ProductDetailsParams> productDetailsParamsList,
            @Nullable SubscriptionUpdateParams subscriptionUpdateParams,
            @Nullable String developerPayload,
            @Nullable String externalTransactionId,
            @Nullable String externalTransactionToken,
            @Nullable String trackingId,
            @Nullable Map<String, String> customParameters,
            @Nullable Integer paymentMethodId,
            @Nullable BillingFlowCanceller canceller) {
        this.isOfferPersonalized = isOfferPersonalized;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.productDetailsParamsList = productDetailsParamsList;
        this.subscriptionUpdateParams = subscriptionUpdateParams;
        this.developerPayload = developerPayload;
        this.externalTransactionId = externalTransactionId;
        this.externalTransactionToken = externalTransactionToken;
        this.trackingId = trackingId;
        // Copies the map so later builder edits cannot reach the built instance, then wraps the
        // copy read-only; Builder.build() always passes its own non-null map.
        this.customParameters = Collections.unmodifiableMap(new LinkedHashMap<>(customParameters));
        this.paymentMethodId = paymentMethodId;
        this.canceller = canceller;
    }
}

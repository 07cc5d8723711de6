package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Retry profiles applied to library API requests, per kind of request. A {@code null} override
 * falls back to {@link RetryPolicies#defaultRetryProfileOverride}, and a {@code null} default
 * override to {@link RetryProfile#getDefault()}.
 */
public final class RetryPolicies {
    //region Members
    /**
     * Applied to every kind of request without its own override.
     */
    @Nullable private final RetryProfile defaultRetryProfileOverride;

    /**
     * Applied to user authentication.
     */
    @Nullable private final RetryProfile authenticateRetryProfileOverride;

    /**
     * Applied to product queries.
     */
    @Nullable private final RetryProfile queryProductsRetryProfileOverride;

    /**
     * Applied to purchase queries.
     */
    @Nullable private final RetryProfile queryPurchasesRetryProfileOverride;

    /**
     * Applied to purchase consumption.
     */
    @Nullable private final RetryProfile consumePurchasesRetryProfileOverride;

    /**
     * Applied to order creation at the start of a billing flow.
     */
    @Nullable private final RetryProfile createOrderRetryProfileOverride;

    /**
     * Applied to the order and invoice status queries at the end of a billing flow.
     */
    @Nullable private final RetryProfile pendingOrderStatusQueryRetryProfileOverride;
    //endregion

    //region Constructor
    /**
     * Private, so instances come only from getDefault and the with-methods.
     */
    private RetryPolicies(
            @Nullable RetryProfile defaultRetryProfileOverride,
            @Nullable RetryProfile authenticateRetryProfileOverride,
            @Nullable RetryProfile queryProductsRetryProfileOverride,
            @Nullable RetryProfile queryPurchasesRetryProfileOverride,
            @Nullable RetryProfile consumePurchasesRetryProfileOverride,
            @Nullable RetryProfile createOrderRetryProfileOverride,
            @Nullable RetryProfile pendingOrderStatusQueryRetryProfileOverride) {
        this.defaultRetryProfileOverride = defaultRetryProfileOverride;
        this.authenticateRetryProfileOverride = authenticateRetryProfileOverride;
        this.queryProductsRetryProfileOverride = queryProductsRetryProfileOverride;
        this.queryPurchasesRetryProfileOverride = queryPurchasesRetryProfileOverride;
        this.consumePurchasesRetryProfileOverride = consumePurchasesRetryProfileOverride;
        this.createOrderRetryProfileOverride = createOrderRetryProfileOverride;
        this.pendingOrderStatusQueryRetryProfileOverride = pendingOrderStatusQueryRetryProfileOverride;
    }
    //endregion

    //region Getters
    /**
     * Get {@link RetryPolicies#defaultRetryProfileOverride} option.
     * @see RetryPolicies#defaultRetryProfileOverride
     */
    @Nullable
    public RetryProfile getDefaultRetryProfileOverride() {
        return defaultRetryProfileOverride;
    }

    /**
     * Get {@link RetryPolicies#authenticateRetryProfileOverride} option.
     * @see RetryPolicies#authenticateRetryProfileOverride
     */
    @Nullable
    public RetryProfile getAuthenticateRetryProfileOverride() {
        return authenticateRetryProfileOverride;
    }

    /**
     * Get {@link RetryPolicies#queryProductsRetryProfileOverride} option.
     * @see RetryPolicies#queryProductsRetryProfileOverride
     */
    @Nullable
    public RetryProfile getQueryProductsRetryProfileOverride() {
        return queryProductsRetryProfileOverride;
    }

    /**
     * Get {@link RetryPolicies#queryPurchasesRetryProfileOverride} option.
     * @see RetryPolicies#queryPurchasesRetryProfileOverride
     */
    @Nullable
    public RetryProfile getQueryPurchasesRetryProfileOverride() {
        return queryPurchasesRetryProfileOverride;
    }

    /**
     * Get {@link RetryPolicies#consumePurchasesRetryProfileOverride} option.
     * @see RetryPolicies#consumePurchasesRetryProfileOverride
     */
    @Nullable
    public RetryProfile getConsumePurchasesRetryProfileOverride() {
        return consumePurchasesRetryProfileOverride;
    }

    /**
     * Get {@link RetryPolicies#createOrderRetryProfileOverride} option.
     * @see RetryPolicies#createOrderRetryProfileOverride
     */
    @Nullable
    public RetryProfile getCreateOrderRetryProfileOverride() {
        return createOrderRetryProfileOverride;
    }

    /**
     * Get {@link RetryPolicies#pendingOrderStatusQueryRetryProfileOverride} option.
     * @see RetryPolicies#pendingOrderStatusQueryRetryProfileOverride
     */
    @Nullable
    public RetryProfile getPendingOrderStatusQueryRetryProfileOverride() {
        return pendingOrderStatusQueryRetryProfileOverride;
    }
    //endregion

    //region Proxy methods
    /**
     * Copy {@link RetryPolicies RetryPolicies} instance with modified {@link RetryPolicies#defaultRetryProfileOverride} value.
     * @param retryProfile New {@link RetryPolicies#defaultRetryProfileOverride} value.
     */
    @NonNull
    public RetryPolicies withDefaultRetryProfileOverride(@Nullable RetryProfile retryProfile) {
        return copyWith(_this -> _this.defaultRetryProfileOverride = retryProfile);
    }

    /**
     * Copy {@link RetryPolicies RetryPolicies} instance with modified {@link RetryPolicies#authenticateRetryProfileOverride} value.
     * @param retryProfile New {@link RetryPolicies#authenticateRetryProfileOverride} value.
     */
    @NonNull
    public RetryPolicies withAuthenticateRetryProfileOverride(@Nullable RetryProfile retryProfile) {
        return copyWith(_this -> _this.authenticateRetryProfileOverride = retryProfile);
    }

    /**
     * Copy {@link RetryPolicies RetryPolicies} instance with modified {@link RetryPolicies#queryProductsRetryProfileOverride} value.
     * @param retryProfile New {@link RetryPolicies#queryProductsRetryProfileOverride} value.
     */
    @NonNull
    public RetryPolicies withQueryProductsRetryProfileOverride(@Nullable RetryProfile retryProfile) {
        return copyWith(_this -> _this.queryProductsRetryProfileOverride = retryProfile);
    }

    /**
     * Copy {@link RetryPolicies RetryPolicies} instance with modified {@link RetryPolicies#queryPurchasesRetryProfileOverride} value.
     * @param retryProfile New {@link RetryPolicies#queryPurchasesRetryProfileOverride} value.
     */
    @NonNull
    public RetryPolicies withQueryPurchasesRetryProfileOverride(@Nullable RetryProfile retryProfile) {
        return copyWith(_this -> _this.queryPurchasesRetryProfileOverride = retryProfile);
    }

    /**
     * Copy {@link RetryPolicies RetryPolicies} instance with modified {@link RetryPolicies#consumePurchasesRetryProfileOverride} value.
     * @param retryProfile New {@link RetryPolicies#consumePurchasesRetryProfileOverride} value.
     */
    @NonNull
    public RetryPolicies withConsumePurchasesRetryProfileOverride(@Nullable RetryProfile retryProfile) {
        return copyWith(_this -> _this.consumePurchasesRetryProfileOverride = retryProfile);
    }

    /**
     * Copy {@link RetryPolicies RetryPolicies} instance with modified {@link RetryPolicies#createOrderRetryProfileOverride} value.
     * @param retryProfile New {@link RetryPolicies#createOrderRetryProfileOverride} value.
     */
    @NonNull
    public RetryPolicies withCreateOrderRetryProfileOverride(@Nullable RetryProfile retryProfile) {
        return copyWith(_this -> _this.createOrderRetryProfileOverride = retryProfile);
    }

    /**
     * Copy {@link RetryPolicies RetryPolicies} instance with modified {@link RetryPolicies#pendingOrderStatusQueryRetryProfileOverride} value.
     * @param retryProfile New {@link RetryPolicies#pendingOrderStatusQueryRetryProfileOverride} value.
     */
    @NonNull
    public RetryPolicies withPendingOrderStatusQueryRetryProfileOverride(@Nullable RetryProfile retryProfile) {
        return copyWith(_this -> _this.pendingOrderStatusQueryRetryProfileOverride = retryProfile);
    }
    //endregion

    //region toString
    @NonNull
    @Override
    public String toString() {
        return toString(", ");
    }

    @NonNull
    public String toString(@NonNull String delimiter) {
        List<String> fields = List.of(
                "Default: " + profileToString(defaultRetryProfileOverride),
                "Authenticate: " + profileToString(authenticateRetryProfileOverride),
                "QueryProducts: " + profileToString(queryProductsRetryProfileOverride),
                "QueryPurchases: " + profileToString(queryPurchasesRetryProfileOverride),
                "ConsumePurchases: " + profileToString(consumePurchasesRetryProfileOverride),
                "CreateOrder: " + profileToString(createOrderRetryProfileOverride),
                "PendingOrderStatusQuery: " + profileToString(pendingOrderStatusQueryRetryProfileOverride)
        );
        return ListUtils.reduceToString(fields, delimiter);
    }
    //endregion

    //region Other methods
    /**
     * No overrides: every request uses {@link RetryProfile#getDefault()}.
     */
    @NonNull
    public static RetryPolicies getDefault() {
        return DefaultInstanceHolder.INSTANCE;
    }

    @NonNull
    private static String profileToString(@Nullable RetryProfile retryProfile) {
        return Optional.ofNullable(retryProfile).map(RetryProfile::toString).orElse("<default>");
    }

    /**
     * Copy-on-write: the receiver and the shared default keep their values.
     */
    private RetryPolicies copyWith(Consumer<ProxyState> apply) {
        ProxyState proxyState = new ProxyState(this);
        apply.accept(proxyState);
        return proxyState.toRetryPolicies();
    }
    //endregion

    //region Implementation helpers
    private static final class ProxyState {
        public RetryProfile defaultRetryProfileOverride;
        public RetryProfile authenticateRetryProfileOverride;
        public RetryProfile queryProductsRetryProfileOverride;
        public RetryProfile queryPurchasesRetryProfileOverride;
        public RetryProfile consumePurchasesRetryProfileOverride;
        public RetryProfile createOrderRetryProfileOverride;
        public RetryProfile pendingOrderStatusQueryRetryProfileOverride;

        public ProxyState(RetryPolicies instance) {
            this.defaultRetryProfileOverride = instance.defaultRetryProfileOverride;
            this.authenticateRetryProfileOverride = instance.authenticateRetryProfileOverride;
            this.queryProductsRetryProfileOverride = instance.queryProductsRetryProfileOverride;
            this.queryPurchasesRetryProfileOverride = instance.queryPurchasesRetryProfileOverride;
            this.consumePurchasesRetryProfileOverride = instance.consumePurchasesRetryProfileOverride;
            this.createOrderRetryProfileOverride = instance.createOrderRetryProfileOverride;
            this.pendingOrderStatusQueryRetryProfileOverride = instance.pendingOrderStatusQueryRetryProfileOverride;
        }

        public RetryPolicies toRetryPolicies() {
            return new RetryPolicies(
                    defaultRetryProfileOverride,
                    authenticateRetryProfileOverride,
                    queryProductsRetryProfileOverride,
                    queryPurchasesRetryProfileOverride,
                    consumePurchasesRetryProfileOverride,
                    createOrderRetryProfileOverride,
                    pendingOrderStatusQueryRetryProfileOverride
            );
        }
    }

    private static final class DefaultInstanceHolder {
        public static final RetryPolicies INSTANCE = new RetryPolicies(null, null, null, null, null, null, null);
    }
    //endregion
}

package com.privonor.android.mobile;

import android.net.Uri;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Broadcast configuration for PrivonorMobile SDK without integration-specific members.
 */
public class ConfigWithoutIntegration {
    //region Declarations
    /**
     * Common configuration.
     * Default:
     * <ul>
     *     <li>Sandbox - {@code false}</li>
     *     <li>LogLevel - {@code LogLevel.ERROR}</li>
     *     <li>SkipNonExistentProductsOnQuery - {@code true}</li>
     *     <li>FetchPersonalizedProductsOnly - {@code true}</li>
     *     <li>DeferredAuthentication - {@code true}</li>
     *     <li>Debug - {@code false}</li>
     *     <li>LocaleOverride - {@code null} (no override)</li>
     *     <li>FallbackToDeviceLocale - {@code false}</li>
     *     <li>UseGeoLocaleOnProductQuery - {@code false}</li>
     *     <li>RetryPolicies - {@code null} (default policies)</li>
     *     <li>CollapseRestoredMultiUnitPurchases - {@code false}</li>
     * </ul>
     */
    protected final Common common;

    /**
     * Payments configuration.
     * Default: see defaults in {@link Payments Payments} builder methods.
     */
    protected final Payments payments;

    /**
     * Analytics configuration.
     * Default: see defaults in {@link Analytics Analytics} builder methods.
     */
    protected final Analytics analytics;

    /**
     * Package-private; the three parts are stored as given with no null checks. toString requires
     * payments to be non-null.
     */
    ConfigWithoutIntegration(
            Common common,
            Payments payments,
            Analytics analytics) {
        this.common = common;
        this.payments = payments;
        this.analytics = analytics;
    }
    //endregion

    //region Getters
    /**
     * Get common configuration.
     * @see ConfigWithoutIntegration#common
     */
    public Common getCommon() {
        return common;
    }

    /**
     * Get Payments configuration.
     * @see ConfigWithoutIntegration#payments
     */
    public Payments getPayments() {
        return payments;
    }

    /**
     * Get Analytics configuration.
     * @see ConfigWithoutIntegration#analytics
     */
    public Analytics getAnalytics() {
        return analytics;
    }
    //endregion

    //region toString
    @Override
    public String toString() {
        // payments is dereferenced here, so toString throws a NullPointerException when payments
        // is null; common and analytics are only concatenated and print "null" instead. Payments
        // gets the delimiter "\n  -> " and the prePad "  " so its nested Theme lines indent one
        // step further: "\n" + "  " + "  -> " gives "\n    -> ".
        return "Common:\n" +
                "  -> " + common + "\n" +
                "Payments:\n" +
                "  -> " + payments.toString("\n  -> ", "  ") + "\n" +
                "Analytics:\n" +
                "  -> " + analytics;
    }
    //endregion

    //region Common
    public static final class Common {
        //region Defaults
        /**
         * The default limit of parallel product requests.
         */
        public static final int DEFAULT_MAX_PARALLEL_PRODUCT_REQUESTS = 4;

        /**
         * The default TTL (time-to-live) for product catalog cache, in milliseconds (1 hour = 3,600,000 ms).
         */
        public static final long DEFAULT_PRODUCT_CACHE_TTL_MILLIS = 1_000 * 60 * 60;
        //endregion

        //region Members
        /**
         * If the sandbox option is enabled, the SDK will work with the 'project-mobile-sandbox' setting from catalog rather than 'project-mobile'.
         */
        private final boolean sandboxEnabled;

        /**
         * Any calls made by SDK methods (and arguments passed to any callbacks) are logged using the Android {@link Log} under the TAG 'PrivonorMobile'.
         * This option configures the minimum level of a log entry to be logged (messages of lower priority entries are skipped).
         */
        private final LogLevel logLevel;

        /**
         * This option determines whether it's permissible to call {@code queryProductsAsync(...)} methods with old product API if some of the requested product IDs don't exist.
         * If this option is enabled, non-existent product IDs are skipped and no error is raised.
         */
        private final boolean skipNonExistentProductsOnQuery;

        /**
         * This option determines whether it's permissible to call {@code queryProductsAsync(...)} methods with old product API if some of the requested product IDs are not included in the personalized products list configured on Publisher Account.
         * If this option is enabled, non-personalized product IDs are skipped and no error is raised.
         */
        private final boolean fetchPersonalizedProductsOnly;

        /**
         * Flag determining whether the SDK can defer authentication until it is absolutely necessary (for example, {@link PrivonorMobile#queryProductsAsync(List, Callback)} or {@link PrivonorMobile#queryInventoryAsync(Callback)} can be successfully invoked without authenticating the user first).
         */
        private final boolean deferredAuthenticationEnabled;

        /**
         * Debug flag for the SDK.
         */
        private final boolean debugEnabled;

        /**
         * Webshop locale override to force SDK to use a specific locale in API calls.
         * {@code null} disables locale override.
         */
        private final LocaleInfo localeOverride;

        /**
         * Fallback to device locale if {@link Common#localeOverride} is disabled or the Webshop returns a NON_2XX HTTP response code.
         */
        private final boolean fallbackToDeviceLocale;

        /**
         * Enable `?locale=[detect]&country=[detect]` option on internal API calls.
         * Note that if {@link Common#useGeoLocaleOnProductQuery} is enabled it applies only to the queryProducts() API, and queryItems() always performs geolocale detection if {@link Common#localeOverride} is not set.
         */
        private final boolean useGeoLocaleOnProductQuery;

        /**
         * Set retry policies to override defaults (see {@link RetryPolicies#getDefault()}).
         */
        private final RetryPolicies retryPolicies;

        /**
         * Enable collapsing retroactive restored purchases entities so that each consumable product entry matches the ownerwship status and reflects the amount of units currently owned.
         */
        private final boolean collapseRestoredMultiUnitPurchases;

        /**
         * TTL (time-to-live) for product catalog cache, in milliseconds.
         * This option only works with 'queryProducts(...)'/'queryItems(...)'.
         * This option can be set to {@code null} disable cache TTL or this option can be set to 0 to disable caching completely.
         */
        private final Long productCacheTtlMillis;

        /**
         * Dangerous: using very low values can cause multiple requests to the API.
         * Limit the number of request items per request. Default: none (uses hard-coded backend limits).
         * Max: 20 (backend limitation).
         */
        private final Integer maxItemsPerProductRequest;

        /**
         * Dangerous: with this option it is possible to abuse your quota.
         * Limit the parallel requests for "queryProducts"/"queryItems", this only applies to multi item requests.
         * If limit is less than the queued amount, then the requests will be retrieved in order.
         * Max is unlimited, but will increase the amount of requests in flight.
         * Default: 4
         */
        private final Integer maxParallelProductRequests;

        /**
         * Allow Bundles to have the `in_app` flag set and still be offered as regular bundles. See: {@link SimpleBundle#isAllowedAsInApp()}, {@link PurchasedBundle#isAllowedAsInApp()}
         * Default: false
         */
        private final boolean allowBundlesAsInApp;

        /**
         * Allow Virtual Currencies to have the `in_app` flag set and still be offered as regular currencies. See: {@link SimpleVirtualCurrency#isAllowedAsInApp()}
         * Default: false
         */
        private final boolean allowVirtualCurrencyAsInApp;
        //endregion

        //region Constructor
        public Common(
                boolean sandboxEnabled,
                LogLevel logLevel,
                boolean skipNonExistentProductsOnQuery,
                boolean fetchPersonalizedProductsOnly,
                boolean deferredAuthenticationEnabled,
                boolean debugEnabled,
                LocaleInfo localeOverride,
                boolean fallbackToDeviceLocale,
                boolean useGeoLocaleOnProductQuery,
                RetryPolicies retryPolicies,
                boolean collapseRestoredMultiUnitPurchases,
                Long productCacheTtlMillis,
                Integer maxItemsPerProductRequest,
                Integer maxParallelProductRequests,
                boolean allowBundlesAsInApp,
                boolean allowVirtualCurrencyAsInApp
        ) {
            // Values are stored as given, without range checks. By the field rules, a null
            // productCacheTtlMillis means no TTL while 0 disables caching, and
            // maxItemsPerProductRequest should not exceed 20. Nothing here enforces either rule.
            this.sandboxEnabled = sandboxEnabled;
            this.logLevel = logLevel;
            this.skipNonExistentProductsOnQuery = skipNonExistentProductsOnQuery;
            this.fetchPersonalizedProductsOnly = fetchPersonalizedProductsOnly;
            this.deferredAuthenticationEnabled = deferredAuthenticationEnabled;
            this.debugEnabled = debugEnabled;
            this.localeOverride = localeOverride;
            this.fallbackToDeviceLocale = fallbackToDeviceLocale;
            this.useGeoLocaleOnProductQuery = useGeoLocaleOnProductQuery;
            this.retryPolicies = retryPolicies;
            this.collapseRestoredMultiUnitPurchases = collapseRestoredMultiUnitPurchases;
            this.productCacheTtlMillis = productCacheTtlMillis;
            this.maxItemsPerProductRequest = maxItemsPerProductRequest;
            this.maxParallelProductRequests = maxParallelProductRequests;
            this.allowBundlesAsInApp = allowBundlesAsInApp;
            this.allowVirtualCurrencyAsInApp = allowVirtualCurrencyAsInApp;
        }
        //endregion

        //region Getters
        /**
         * Check if {@link Common#sandboxEnabled} option is set.
         * @see Common#sandboxEnabled
         */
        public boolean isSandboxEnabled() {
            return sandboxEnabled;
        }

        /**
         * Get {@link Common#logLevel} option.
         * @see Common#logLevel
         */
        public LogLevel getLogLevel() {
            return logLevel;
        }

        /**
         * Check if {@link Common#skipNonExistentProductsOnQuery} option is set.
         * @see Common#skipNonExistentProductsOnQuery
         */
        public boolean isSkipNonExistentProductsOnQuery() {
            return skipNonExistentProductsOnQuery;
        }

        /**
         * Check if {@link Common#fetchPersonalizedProductsOnly} option is set.
         * @see Common#fetchPersonalizedProductsOnly
         */
        public boolean isFetchPersonalizedProductsOnly() {
            return fetchPersonalizedProductsOnly;
        }

        /**
         * Check if {@link Common#deferredAuthenticationEnabled} option is set.
         * @see Common#deferredAuthenticationEnabled
         */
        public boolean isDeferredAuthenticationEnabled() {
            return deferredAuthenticationEnabled;
        }

        /**
         * Check if {@link Common#debugEnabled} option is set.
         * @see Common#debugEnabled
         */
        public boolean isDebugEnabled() {
            return debugEnabled;
        }

        /**
         * Get {@link Common#localeOverride} option.
         * @see Common#localeOverride
         */
        @NonNull
        public Optional<LocaleInfo> getLocaleOverride() {
            // A null override becomes an empty Optional, meaning no locale override.
            return Optional.ofNullable(localeOverride);
        }

        /**
         * Check if {@link Common#fallbackToDeviceLocale} option is set.
         * @see Common#fallbackToDeviceLocale
         */
        public boolean isFallbackToDeviceLocale() {
            return fallbackToDeviceLocale;
        }

        /**
         * Check if {@link Common#useGeoLocaleOnProductQuery} option is set.
         * @see Common#useGeoLocaleOnProductQuery
         */
        public boolean isUseGeoLocaleOnProductQuery() {
            return useGeoLocaleOnProductQuery;
        }

        /**
         * Returned raw; null means the default retry policies, which toString prints as
         * "<default>".
         */
        public RetryPolicies getRetryPolicies() {
            return retryPolicies;
        }

        /**
         * Check if {@link Common#collapseRestoredMultiUnitPurchases} option is set.
         * @see Common#collapseRestoredMultiUnitPurchases
         */
        public boolean isCollapseRestoredMultiUnitPurchases() {
            return collapseRestoredMultiUnitPurchases;
        }

        /**
         * Get {@link Common#productCacheTtlMillis} option.
         * @see Common#productCacheTtlMillis
         */
        @NonNull
        public Optional<Long> getProductCacheTtlMillis() {
            // Empty means entries never expire, while Optional.of(0L) means caching is disabled;
            // the two must not be treated alike. The shared default holds 3,600,000.
            return Optional.ofNullable(productCacheTtlMillis);
        }

        /**
         * Get {@link Common#maxItemsPerProductRequest} option.
         * @see Common#maxItemsPerProductRequest
         */
        @NonNull
        public Optional<Integer> getMaxItemsPerProductRequest() {
            // Empty means the backend cap applies.
            return Optional.ofNullable(maxItemsPerProductRequest);
        }

        /**
         * Get {@link Common#maxParallelProductRequests} option.
         * @see Common#maxParallelProductRequests
         */
        @NonNull
        public Optional<Integer> getMaxParallelProductRequests() {
            // Empty means no limit, printed as "<unbounded>"; the shared default holds 4.
            return Optional.ofNullable(maxParallelProductRequests);
        }

        /**
         * Check if {@link Common#allowBundlesAsInApp} option is set.
         * @see Common#allowBundlesAsInApp
         */
        public boolean isAllowBundlesAsInApp() {
            return allowBundlesAsInApp;
        }

        /**
         * Get {@link Common#allowVirtualCurrencyAsInApp} option.
         * @see Common#allowVirtualCurrencyAsInApp
         */
        public boolean isAllowVirtualCurrencyAsInApp() {
            return allowVirtualCurrencyAsInApp;
        }
        //endregion

        //region Proxy methods
        /**
         * Copy {@link Common Common} instance with modified sandbox status.
         * @param sandboxEnabled New {@link Common#sandboxEnabled} value.
         */
        @NonNull
        public Common withSandboxEnabled(boolean sandboxEnabled) {
            // Returns a new Common; the receiver, and the shared default in particular, is never
            // changed.
            return copyWith(_this -> _this.sandboxEnabled = sandboxEnabled);
        }

        /**
         * Copy {@link Common Common} instance with modified {@link Common#logLevel} option.
         * @param logLevel New {@link Common#logLevel} value.
         */
        @NonNull
        public Common withLogLevel(@NonNull LogLevel logLevel) {
            return copyWith(_this -> _this.logLevel = logLevel);
        }

        /**
         * Copy {@link Common Common} instance with modified {@link Common#skipNonExistentProductsOnQuery} option.
         * @param skipNonExistentProductsOnQuery New {@link Common#skipNonExistentProductsOnQuery} value.
         */
        @NonNull
        public Common withSkipNonExistentProductsOnQuery(boolean skipNonExistentProductsOnQuery) {
            return copyWith(_this -> _this.skipNonExistentProductsOnQuery = skipNonExistentProductsOnQuery);
        }

        /**
         * Copy {@link Common Common} instance with modified {@link Common#fetchPersonalizedProductsOnly} option.
         * @param fetchPersonalizedProductsOnly New {@link Common#fetchPersonalizedProductsOnly} value.
         */
        @NonNull
        public Common withFetchPersonalizedProductsOnly(boolean fetchPersonalizedProductsOnly) {
            return copyWith(_this -> _this.fetchPersonalizedProductsOnly = fetchPersonalizedProductsOnly);
        }

        /**
         * Copy {@link Common Common} instance with modified {@link Common#deferredAuthenticationEnabled} option.
         * @param deferredAuthenticationEnabled New {@link Common#deferredAuthenticationEnabled} value.
         */
        @NonNull
        public Common withDeferredAuthenticationEnabled(boolean deferredAuthenticationEnabled) {
            return copyWith(_this -> _this.deferredAuthenticationEnabled = deferredAuthenticationEnabled);
        }

        /**
         * Copy {@link Common Common} instance with modified {@link Common#debugEnabled} option.
         * @param debugEnabled New {@link Common#debugEnabled} value.
         */
        @NonNull
        public Common withDebugEnabled(boolean debugEnabled) {
            return copyWith(_this -> _this.debugEnabled = debugEnabled);
        }

        /**
         * Copy {@link Common Common} instance with modified {@link Common#localeOverride} option.
         * @param localeOverride New {@link Common#localeOverride} value.
         */
        @NonNull
        public Common withLocaleOverride(@Nullable LocaleInfo localeOverride) {
            // null removes the override in the copy.
            return copyWith(_this -> _this.localeOverride = localeOverride);
        }

        /**
         * Copy {@link Common Common} instance with modified {@link Common#fallbackToDeviceLocale} option.
         * @param fallbackToDeviceLocale New {@link Common#fallbackToDeviceLocale} value.
         */
        @NonNull
        public Common withFallbackToDeviceLocale(boolean fallbackToDeviceLocale) {
            return copyWith(_this -> _this.fallbackToDeviceLocale = fallbackToDeviceLocale);
        }

        /**
         * Copy {@link Common Common} instance with modified {@link Common#useGeoLocaleOnProductQuery} option.
         * @param useGeoLocaleOnProductQuery New {@link Common#useGeoLocaleOnProductQuery} value.
         */
        @NonNull
        public Common withUseGeoLocaleOnProductQuery(boolean useGeoLocaleOnProductQuery) {
            return copyWith(_this -> _this.useGeoLocaleOnProductQuery = useGeoLocaleOnProductQuery);
        }

        /**
         * null restores the default retry policies in the copy.
         */
        public Common withRetryPolicies(RetryPolicies retryPolicies) {
            return copyWith(_this -> _this.retryPolicies = retryPolicies);
        }

        /**
         * Copy {@link Common Common} instance with modified {@link Common#collapseRestoredMultiUnitPurchases} option.
         * @param collapseRestoredMultiUnitPurchases New {@link Common#collapseRestoredMultiUnitPurchases} value.
         */
        @NonNull
        public Common withCollapseRestoredMultiUnitPurchases(boolean collapseRestoredMultiUnitPurchases) {
            return copyWith(_this -> _this.collapseRestoredMultiUnitPurchases = collapseRestoredMultiUnitPurchases);
        }

        /**
         * Copy {@link Common Common} instance with modified {@link Common#productCacheTtlMillis} option.
         * @param productCacheTtlMillis New {@link Common#productCacheTtlMillis} value.
         */
        @NonNull
        public Common withProductCacheTtlMillis(@Nullable Long productCacheTtlMillis) {
            // null means no TTL and 0 means no caching at all; see getProductCacheTtlMillis.
            return copyWith(_this -> _this.productCacheTtlMillis = productCacheTtlMillis);
        }

        /**
         * Copy {@link Common Common} instance with modified {@link Common#maxItemsPerProductRequest} option.
         * @param maxItemsPerProductRequest New {@link Common#maxItemsPerProductRequest} value.
         */
        @NonNull
        public Common withMaxItemsPerProductRequest(@Nullable Integer maxItemsPerProductRequest) {
            return copyWith(_this -> _this.maxItemsPerProductRequest = maxItemsPerProductRequest);
        }

        /**
         * Copy {@link Common Common} instance with modified {@link Common#maxParallelProductRequests} option.
         * @param maxParallelProductRequests New {@link Common#maxParallelProductRequests} value.
         */
        @NonNull
        public Common withMaxParallelProductRequests(@Nullable Integer maxParallelProductRequests) {
            // null removes the limit on parallel requests in the copy.
            return copyWith(_this -> _this.maxParallelProductRequests = maxParallelProductRequests);
        }

        /**
         * Copy {@link Common Common} instance with modified {@link Common#allowBundlesAsInApp} option.
         * @param allowBundlesAsInApp New {@link Common#allowBundlesAsInApp} value.
         */
        @NonNull
        public Common withAllowBundlesAsInApp(boolean allowBundlesAsInApp) {
            return copyWith(_this -> _this.allowBundlesAsInApp = allowBundlesAsInApp);
        }

        /**
         * Copy {@link Common Common} instance with modified {@link Common#allowVirtualCurrencyAsInApp} option.
         * @param allowVirtualCurrencyAsInApp New {@link Common#allowVirtualCurrencyAsInApp} value.
         */
        @NonNull
        public Common withAllowVirtualCurrencyAsInApp(boolean allowVirtualCurrencyAsInApp) {
            return copyWith(_this -> _this.allowVirtualCurrencyAsInApp = allowVirtualCurrencyAsInApp);
        }
        //endregion

        //region toString
        @Override
        public String toString() {
            // The default delimiter "\n  -> " matches the indentation used by
            // ConfigWithoutIntegration.toString.
            return toString("\n  -> ");
        }

        public String toString(String delimiter) {
            // List order is output order. Each entry is a concatenated string, so none is null, as
            // List.of requires.
            List<String> fields = List.of(
                    "Sandbox: " + sandboxEnabled,
                    "LogLevel: " + logLevel,
                    "SkipNonExistentProductsOnQuery: " + skipNonExistentProductsOnQuery,
                    "FetchPersonalizedProductsOnly:" + fetchPersonalizedProductsOnly,
                    "DeferredAuthentication: " + deferredAuthenticationEnabled,
                    "Debug: " + debugEnabled,
                    "LocaleOverride: " + Optional.ofNullable(localeOverride).map(LocaleInfo::toString).orElse("<none>"),
                    "FallbackToDeviceLocale: " + fallbackToDeviceLocale,
                    "UseGeoLocaleOnProductQuery: " + useGeoLocaleOnProductQuery,
                    "RetryPolicies: " + (retryPolicies != null ? retryPolicies : "<default>"),
                    "CollapseRestoredMultiUnitPurchases: " + collapseRestoredMultiUnitPurchases,
                    "ProductCacheTtlMillis: " + (productCacheTtlMillis != null ? productCacheTtlMillis : "<never-expire>"),
                    "MaxItemsPerProductRequest: " + (maxItemsPerProductRequest != null ? maxItemsPerProductRequest : "<backend-cap>"),
                    "MaxParallelProductRequests: " + (maxParallelProductRequests != null ? maxParallelProductRequests : "<unbounded>"),
                    "AllowBundlesAsInApp: " + allowBundlesAsInApp,
                    "AllowVirtualCurrencyAsInApp: " + allowVirtualCurrencyAsInApp
            );
            return ListUtils.reduceToString(fields, delimiter);
        }
        //endregion

        //region Other methods
        @NonNull
        static public Common getDefault() {
            // The holder creates the instance when DefaultInstanceHolder is first initialised,
            // which the JVM does once on the first call. Every call returns that same object,
            // which works because all fields are final and the with-methods return copies.
            return DefaultInstanceHolder.INSTANCE;
        }

        /**
         * Arguments are positional and must follow the public constructor's parameter order. Most
         * neighbours are booleans, so a swap still compiles. In order: sandbox false, log level
         * ERROR, skip non-existent true, fetch personalized only true, deferred authentication
         * true, debug false, no locale override, no device-locale fallback, no geo locale, default
         * retry policies, no collapsing, cache TTL 3,600,000 ms, backend item cap, 4 parallel
         * requests, bundles and virtual currency as in-app both false. Keep these in step with the
         * defaults listed on ConfigWithoutIntegration#common.
         */
        Common() {
            // The TTL constant is computed in int arithmetic, 1,000 × 60 × 60 = 3,600,000, and
            // only then widened to long. A constant scaled to 25 days, 1,000 × 60 × 60 × 24 × 25 =
            // 2,160,000,000, would pass Integer.MAX_VALUE (2,147,483,647) before widening, so
            // longer durations need a long factor such as 1_000L.
            this(
                    false,
                    LogLevel.ERROR,
                    true,
                    true,
                    true,
                    false,
                    null,
                    false,
                    false,
                    null,
                    false,
                    DEFAULT_PRODUCT_CACHE_TTL_MILLIS,
                    null,
                    DEFAULT_MAX_PARALLEL_PRODUCT_REQUESTS,
                    false,
                    false
            );
        }

        /**
         * Copy-on-write: the current values go into a mutable ProxyState, the lambda changes one
         * field, and a new Common is built from the result. The receiver is never modified, so the
         * shared default and any Common already handed out keep their values. The lambda runs
         * exactly once per call.
         */
        private Common copyWith(Consumer<ProxyState> apply) {
            ProxyState proxyState = new ProxyState(this);
            apply.accept(proxyState);
            return proxyState.toCommon();
        }

        /**
         * Mirrors every Common field as a public mutable field. A new Common field must be added
         * here, copied in the ProxyState constructor and passed in toCommon in constructor order.
         * Without that, every with-method rebuilds a Common without the new value.
         */
        private static final class ProxyState {
            public boolean sandboxEnabled;
            public LogLevel logLevel;
            public boolean skipNonExistentProductsOnQuery;
            public boolean fetchPersonalizedProductsOnly;
            public boolean deferredAuthenticationEnabled;
            public boolean debugEnabled;
            public LocaleInfo localeOverride;
            public boolean fallbackToDeviceLocale;
            public boolean useGeoLocaleOnProductQuery;
            public RetryPolicies retryPolicies;
            public boolean collapseRestoredMultiUnitPurchases;
            public Long productCacheTtlMillis;
            public Integer maxItemsPerProductRequest;
            public Integer maxParallelProductRequests;
            public boolean allowBundlesAsInApp;
            public boolean allowVirtualCurrencyAsInApp;

            public ProxyState(Common instance) {
                this.sandboxEnabled = instance.sandboxEnabled;
                this.logLevel = instance.logLevel;
                this.skipNonExistentProductsOnQuery = instance.skipNonExistentProductsOnQuery;
                this.fetchPersonalizedProductsOnly = instance.fetchPersonalizedProductsOnly;
                this.deferredAuthenticationEnabled = instance.deferredAuthenticationEnabled;
                this.debugEnabled = instance.debugEnabled;
                this.localeOverride = instance.localeOverride;
                this.fallbackToDeviceLocale = instance.fallbackToDeviceLocale;
                this.useGeoLocaleOnProductQuery = instance.useGeoLocaleOnProductQuery;
                this.retryPolicies = instance.retryPolicies;
                this.collapseRestoredMultiUnitPurchases = instance.collapseRestoredMultiUnitPurchases;
                this.productCacheTtlMillis = instance.productCacheTtlMillis;
                this.maxItemsPerProductRequest = instance.maxItemsPerProductRequest;
                this.maxParallelProductRequests = instance.maxParallelProductRequests;
                this.allowBundlesAsInApp = instance.allowBundlesAsInApp;
                this.allowVirtualCurrencyAsInApp = instance.allowVirtualCurrencyAsInApp;
            }

            public Common toCommon() {
                // Positional again: the order must match the Common constructor exactly, since
                // adjacent booleans swapped here would still compile.
                return new Common(
                        sandboxEnabled,
                        logLevel,
                        skipNonExistentProductsOnQuery,
                        fetchPersonalizedProductsOnly,
                        deferredAuthenticationEnabled,
                        debugEnabled,
                        localeOverride,
                        fallbackToDeviceLocale,
                        useGeoLocaleOnProductQuery,
                        retryPolicies,
                        collapseRestoredMultiUnitPurchases,
                        productCacheTtlMillis,
                        maxItemsPerProductRequest,
                        maxParallelProductRequests,
                        allowBundlesAsInApp,
                        allowVirtualCurrencyAsInApp
                );
            }
        }
        //endregion

        //region Holder
        private static final class DefaultInstanceHolder {
            public static final Common INSTANCE = new Common();
        }
        //endregion
    }
    //endregion

    //region Payments
    /**
     * Payments configuration.
     * Must be specified when the user attempts to purchase an item in a Publisher Account.
     */
    public static final class Payments {
        //region Redirect conditions
        /**
         * Never redirect
         */
        public static final int REDIRECT_CONDITION_DISABLED = 0;
        /**
         * Redirect on successful payment
         */
        public static final int REDIRECT_CONDITION_SUCCESS = 1;
        /**
         * Redirect on successful or canceled payment
         */
        public static final int REDIRECT_CONDITION_SUCCESS_OR_CANCELED = 2;
        /**
         * Redirect always, on any condition
         */
        public static final int REDIRECT_CONDITION_ANY = 3;

        /**
         * SOURCE retention means lint checks this at build time only and nothing is enforced at
         * runtime. The field and setter can still hold any Integer, which is why the string
         * helpers have a default branch.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                REDIRECT_CONDITION_DISABLED,
                REDIRECT_CONDITION_SUCCESS,
                REDIRECT_CONDITION_SUCCESS_OR_CANCELED,
                REDIRECT_CONDITION_ANY
        })
        public @interface RedirectCondition {}
        //endregion

        //region Orientation locks
        public static final int ACTIVITY_ORIENTATION_LOCK_PORTRAIT = 0;
        public static final int ACTIVITY_ORIENTATION_LOCK_LANDSCAPE = 1;

        /**
         * Same source-only check; runtime values outside 0 and 1 are still accepted.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                ACTIVITY_ORIENTATION_LOCK_PORTRAIT,
                ACTIVITY_ORIENTATION_LOCK_LANDSCAPE
        })
        public @interface ActivityOrientationLock {}
        //endregion

        //region Members
        /**
         * Specify the custom redirect URL where the user will be redirected from the Payment UI after a purchase (if the URL was not specified by Store Item settings).
         * Must have the following structure: {@code app://xpayment.<application_id>}.
         * <ul>
         *      <li>xpayment should not be modified.</li>
         *      <li>{@code <application_id>} is a part of your package name, example: {@code com.example}.</li>
         * </ul>
         *
         * Default {@code null} (This parameter is not passed to the UA).
         */
        @Nullable private final Uri redirectUrl;

        /**
         * Set the time in seconds to wait before automatic redirection if {@link Payments#redirectUrl} is specified.
         * If specified, the value must be non-negative.
         *
         * Default {@code null} (Specify this option from UA).
         */
        @Nullable private final Integer redirectTimeoutSecs;

        /**
         * Set the text to display on the Continue button on the Status page after payment if redirection is not set (if the text was not specified by Store Item settings).
         * By default, "Continue" text is displayed. You can set any text except empty string.
         *
         * Default {@code null} (inherited from UA).
         */
        @Nullable private final String redirectButtonText;

        /**
         * Sets when redirection to custom URL should be performed if {@link Payments#redirectUrl} is specified.
         * If set to {@link Payments#REDIRECT_CONDITION_DISABLED}, redirection will never be initiated.
         * If set to {@link Payments#REDIRECT_CONDITION_SUCCESS}, redirection will be initiated on successful payment.
         * If set to {@link Payments#REDIRECT_CONDITION_SUCCESS_OR_CANCELED}, redirection will be initiated on successful or canceled payment.
         * If set to {@link Payments#REDIRECT_CONDITION_ANY}, redirection will be initiated always, on any condition.
         *
         * Default: {@code null} (parameter is not supplied to the UA).
         */
        @Nullable
        @RedirectCondition
        private final Integer redirectCondition;

        /**
         * Overrides Web/Tab user interface theme. See {@link Theme Theme} for field descriptions.
         */
        @NonNull private final Theme theme;

        /**
         * Specify this customizable option to preserve the current label on the close button on the Store's product catalog or to hide it.
         * In the latter case, simply close the SDK when the user taps the close button in your application screen.
         *
         * Default: {@code null}.
         */
        @Nullable private final CloseButton closeButton;

        /**
         * Set to include the Powered by Privonor logo in the UI.
         *
         * Default. {@code null} (inherited from UA).
         */
        @Nullable private final Boolean showLogoEnabled;

        /**
         * Specifies web rendering engine to be used by payment user interface.
         *
         * <ul>
         *     <li>{@code Activity.forSystem()} - use system browser app to open up payment user interface.</li>
         *     <li>{@code Activity.forCustomTabs()} - use custom tabs supported by system browser app to display payment user interface without leaving current application.</li>
         *     <li>{@code Activity.forWebView()} - use {@link WebView} to display payment user interface over current application.</li>
         * </ul>
         *
         * Default: {@code null}.
         */
        @Nullable private final Activity activity;

        /**
         * Lock activity orientation to selected orientation while opening Payments UI.
         *
         * <ul>
         *     <li>{@code null} (default) - does not lock the orientation.</li>
         *     <li>{@link Payments#ACTIVITY_ORIENTATION_LOCK_PORTRAIT} - lock screen orientation to portrait while Payments UI is visible.</li>
         *     <li>{@link Payments#ACTIVITY_ORIENTATION_LOCK_LANDSCAPE} - lock screen orientation to landscape while Payments UI is visible.</li>
         * </ul>
         *
         * Default: {@code null}.
         */
        @Nullable
        @ActivityOrientationLock
        private final Integer activityOrientationLock;

        /**
         * Specifies an identifier of user that will be used for accounting even if user is not logged in.
         *
         * Default: {@code null} (requires non-empty authorized user).
         */
        @Nullable private final String customUserId;

        /**
         * Facebook Ads user identifier override reported to Privonor analytics servers (for postbacks).
         *
         * Note that this option is irrelevant unless you've enabled user identifier override by setting "Override User Identifier" DataIntegration option inside publisher account.
         *
         * Default: {@code null} - attempts to use Application ID from "com.facebook.sdk.ApplicationId" meta. Does nothing if all sources are empty or dependency is missing.
         */
        @Nullable private final String attributionUserId;

        /**
         * This option enables standard "Buy button" handling inside WebViewClient (interprets buy button URLs with LID and PID query parameters as a Buy button intent).
         *
         * Note that online platform publisher must enable "Buy button" in UI, otherwise it'll be ignored.
         * Other features (DOM API, creating buy button using HTML, etc.) cannot be supported with this option.
         */
        private final boolean buyButtonSolutionEnabled;

        /**
         * Opt-in feature flag to invoke PurchasesUpdatedListener callback with `PrivonorPurchaseError` whenever payment uri is missing `order_id` query parameter.
         * @see PurchasesUpdatedListener
         * @see PrivonorPurchaseError, PrivonorPurchaseError.Type#MISSING_ARGUMENT
         */
        private final boolean invokePurchasesUpdatedIfOrderIdMissing;

        /**
         * Enable email collection consent UI.
         * Note that this flag works regardless of data integration consent settings on publisher account, so it may override previously set value.
         * Default: {@code false} (does not update data integration consent value on backend)
         */
        private final boolean emailCollectionConsentOptInEnabled;

        /**
         * Event listeners that can be notified when certain events occur.
         *
         * Default: {@code null}
         */
        @Nullable private final EventListeners eventListeners;

        /**
         * Can be used to override domains where Payment UI performs checkout/status requests.
         */
        @Nullable private final DomainOverrideConfig domainOverrideConfig;

        /**
         * Allow user to query list of different cancellation reasons on payment cancel.
         *
         * Default: {@code false}
         */
        private final boolean queryCancellationReasonEnabled;

        /**
         * Enable redirect to app scheme after payment using `app://` scheme with package name as authority and status parameter attached.
         *
         * Status values:
         * - privonor_login_payment_success
         * - privonor_login_payment_failure
         * - privonor_login_payment_cancel
         *
         * Example:
         * "app://${packageName}?status=privonor_login_payment_success"
         *
         * Default: `false`
         */
        private final boolean redirectAppRelaunch;
        //endregion

        //region Constructor
        public Payments(
                @Nullable Uri redirectUrl,
                @Nullable Integer redirectTimeoutSecs,
                @Nullable String redirectButtonText,
                @Nullable @RedirectCondition Integer redirectCondition,
                @NonNull Theme theme,
                @Nullable CloseButton closeButton,
                @Nullable Boolean showLogoEnabled,
                @Nullable Activity activity,
                @Nullable @ActivityOrientationLock Integer activityOrientationLock,
                @Nullable String customUserId,
                @Nullable String attributionUserId,
                boolean buyButtonSolutionEnabled,
                boolean invokePurchasesUpdatedIfOrderIdMissing,
                boolean emailCollectionConsentOptInEnabled,
                @Nullable EventListeners eventListeners,
                @Nullable DomainOverrideConfig domainOverrideConfig,
                boolean queryCancellationReasonEnabled,
                boolean redirectAppRelaunch
        ) {
            // theme is declared @NonNull but not checked here. toString calls theme.toString, so a
            // null theme makes toString throw.
            this.redirectUrl = redirectUrl;
            this.redirectTimeoutSecs = redirectTimeoutSecs;
            this.redirectButtonText = redirectButtonText;
            this.redirectCondition = redirectCondition;
            this.theme = theme;
            this.closeButton = closeButton;
            this.showLogoEnabled = showLogoEnabled;
            this.activity = activity;
            this.activityOrientationLock = activityOrientationLock;
            this.customUserId = customUserId;
            this.attributionUserId = attributionUserId;
            this.buyButtonSolutionEnabled = buyButtonSolutionEnabled;
            this.invokePurchasesUpdatedIfOrderIdMissing = invokePurchasesUpdatedIfOrderIdMissing;
            this.emailCollectionConsentOptInEnabled = emailCollectionConsentOptInEnabled;
            this.eventListeners = eventListeners;
            this.domainOverrideConfig = domainOverrideConfig;
            this.queryCancellationReasonEnabled = queryCancellationReasonEnabled;
            this.redirectAppRelaunch = redirectAppRelaunch;
        }
        //endregion

        //region Getters
        /**
         * Get stringified {@link Payments#redirectUrl} option.
         * @see Payments#redirectUrl
         */
        @Nullable
        public String getRedirectUrl() {
            // Returns the string form, or null when no redirect URL is set; the package-private
            // getRedirectUri gives the Uri itself.
            return redirectUrl != null ? redirectUrl.toString() : null;
        }

        /**
         * Get {@link Payments#redirectUrl} option.
         * @see Payments#redirectUrl
         */
        @Nullable
        Uri getRedirectUri() {
            return redirectUrl;
        }

        /**
         * * Get {@link Payments#redirectTimeoutSecs} option.
         * @see Payments#redirectTimeoutSecs
         */
        @Nullable public Integer getRedirectTimeoutSecs() {
            return redirectTimeoutSecs;
        }

        /**
         * * Get {@link Payments#redirectButtonText} option.
         * @see Payments#redirectButtonText
         */
        @Nullable public String getRedirectButtonText() {
            return redirectButtonText;
        }

        /**
         * * Get {@link Payments#redirectCondition} option.
         * @see Payments#redirectCondition
         */
        @Nullable
        @RedirectCondition
        public Integer getRedirectCondition() {
            return redirectCondition;
        }

        /**
         * * Get {@link Payments#theme} option.
         * @see Payments#theme
         */
        @NonNull
        public Theme getTheme() {
            return theme;
        }

        /**
         * * Get {@link Payments#closeButton} option.
         * @see Payments#closeButton
         */
        @Nullable
        public CloseButton getCloseButton() {
            return closeButton;
        }

        /**
         * * Get {@link Payments#showLogoEnabled} option.
         * @see Payments#showLogoEnabled
         */
        @Nullable public Boolean isShowLogoEnabled() {
            return showLogoEnabled;
        }

        /**
         * * Get {@link Payments#activity} option.
         * @see Payments#activity
         */
        @Nullable public Activity getActivity() {
            return activity;
        }

        /**
         * * Get {@link Payments#activityOrientationLock} option.
         * @see Payments#activityOrientationLock
         */
        @Nullable
        @ActivityOrientationLock
        public Integer getActivityOrientationLock() {
            return activityOrientationLock;
        }

        /**
         * Check if {@link Payments#activityOrientationLock} matches specified lock.
         * Note that {@code isActivityOrientationLock(ACTIVITY_ORIENTATION_LOCK_PORTRAIT) == isActivityOrientationLock(ACTIVITY_ORIENTATION_LOCK_LANDSCAPE)} means that {@code activityOrientationLock == null}
         * @see Payments#activityOrientationLock
         */
        public boolean isActivityOrientationLock(@ActivityOrientationLock int orientation) {
            // The null check has to come first. Comparing the Integer field with the int argument
            // unboxes the field, and unboxing null throws a NullPointerException. With the field
            // null, both the portrait and the landscape call return false, which is what the
            // documented equality relies on. A value outside the two constants can still be stored
            // because the annotation is source-only, and it also makes both calls return false.
            return this.activityOrientationLock != null && this.activityOrientationLock == orientation;
        }

        /**
         * * Get {@link Payments#customUserId} option.
         * @see Payments#customUserId
         */
        @Nullable public String getCustomUserId() {
            return customUserId;
        }

        /**
         * * Get {@link Payments#attributionUserId} option.
         * @see Payments#attributionUserId
         */
        @Nullable public String getAttributionUserId() {
            return attributionUserId;
        }

        /**
         * * Check if {@link Payments#buyButtonSolutionEnabled} option is set.
         * @see Payments#buyButtonSolutionEnabled
         */
        public boolean isBuyButtonSolutionEnabled() {
            return buyButtonSolutionEnabled;
        }

        /**
         * * Check if {@link Payments#invokePurchasesUpdatedIfOrderIdMissing} option is set.
         * @see Payments#invokePurchasesUpdatedIfOrderIdMissing
         */
        public boolean isInvokePurchasesUpdatedIfOrderIdMissing() {
            return invokePurchasesUpdatedIfOrderIdMissing;
        }

        /**
         * Check if {@link Payments#emailCollectionConsentOptInEnabled} is set.
         * @see Payments#emailCollectionConsentOptInEnabled ()
         */
        public boolean isEmailCollectionConsentOptInEnabled() {
            return emailCollectionConsentOptInEnabled;
        }

        /**
         * * Get {@link Payments#eventListeners} option.
         * @see Payments#eventListeners
         */
        @Nullable public EventListeners getEventListeners() { return eventListeners; }

        /**
         * Get {@link Payments#domainOverrideConfig} option.
         * @see Payments#domainOverrideConfig
         */
        @Nullable public DomainOverrideConfig getDomainOverrideConfig() { return domainOverrideConfig; }

        /**
         * Check if {@link Payments#queryCancellationReasonEnabled} option is set.
         * @see Payments#queryCancellationReasonEnabled
         */
        public boolean isQueryCancellationReasonEnabled() { return queryCancellationReasonEnabled; }

        /**
         * Check if {@link Payments#redirectAppRelaunch} option is set.
         * @see Payments#redirectAppRelaunch
         */
        public boolean isRedirectAppRelaunchEnabled() { return redirectAppRelaunch; }
        //endregion

        //region Proxy methods
        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#redirectUrl} value.
         * @param redirectUrl New {@link Payments#redirectUrl} value.
         */
        @NonNull
        public Payments withRedirectUrl(@Nullable URL redirectUrl) {
            // The URL is converted through its string form. If parsing throws, the error is logged
            // and uri stays null, so the returned copy has the redirect URL cleared rather than
            // keeping the previous one. A null argument clears it the same way.
            Uri uri = null;
            if (redirectUrl != null) {
                try {
                    uri = Uri.parse(redirectUrl.toString());
                } catch (Exception e) {
                    Logger.error(e, "Tried to assign an invalid URL as redirect URL: %s", redirectUrl.toString());
                }
            }

            return withRedirectUrl(uri);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#redirectUrl} value.
         * @param redirectUrl New {@link Payments#redirectUrl} value.
         */
        @NonNull
        public Payments withRedirectUrl(@Nullable Uri redirectUrl) {
            // null clears the redirect URL in the copy.
            return copyWith(_this -> _this.redirectUrl = redirectUrl);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#redirectTimeoutSecs} value.
         * @param redirectTimeoutSecs New {@link Payments#redirectTimeoutSecs} value.
         */
        @NonNull
        public Payments withRedirectTimeoutSecs(@Nullable Integer redirectTimeoutSecs) {
            return copyWith(_this -> _this.redirectTimeoutSecs = redirectTimeoutSecs);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#redirectButtonText} value.
         * @param redirectButtonText New {@link Payments#redirectButtonText} value.
         */
        @NonNull
        public Payments withRedirectButtonText(@Nullable String redirectButtonText) {
            return copyWith(_this -> _this.redirectButtonText = redirectButtonText);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#redirectCondition} value.
         * @param redirectCondition New {@link Payments#redirectCondition} value.
         */
        @NonNull
        public Payments withRedirectCondition(@Nullable @RedirectCondition Integer redirectCondition) {
            return copyWith(_this -> _this.redirectCondition = redirectCondition);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#theme} value.
         * @param theme New {@link Payments#theme} value.
         */
        @NonNull
        public Payments withTheme(@NonNull Theme theme) {
            return copyWith(_this -> _this.theme = theme);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#theme} value.
         * @param apply New {@link Payments#theme} value, this is calculated from preexisting theme.
         */
        @NonNull
        public Payments withTheme(@NonNull Function<Theme, Theme> apply) {
            // The function receives the current theme, and its result goes through withTheme, so
            // it must return a non-null Theme. Example: withTheme(t ->
            // t.withSize(Theme.SIZE_LARGE)) keeps the existing style and changes only the size.
            return withTheme(apply.apply(theme));
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#closeButton} value.
         * @param closeButton New {@link Payments#closeButton} value.
         */
        @NonNull
        public Payments withCloseButton(@Nullable CloseButton closeButton) {
            return copyWith(_this -> _this.closeButton = closeButton);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#showLogoEnabled} value.
         * @param showLogoEnabled New {@link Payments#showLogoEnabled} value.
         */
        @NonNull
        public Payments withShowLogoEnabled(@Nullable Boolean showLogoEnabled) {
            return copyWith(_this -> _this.showLogoEnabled = showLogoEnabled);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#activity} value.
         * @param activity New {@link Payments#activity} value.
         */
        @NonNull
        public Payments withActivity(@Nullable Activity activity) {
            return copyWith(_this -> _this.activity = activity);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#activityOrientationLock} value.
         * @param activityOrientationLock New {@link Payments#activityOrientationLock} value.
         */
        @NonNull
        public Payments withActivityOrientationLock(@Nullable @ActivityOrientationLock Integer activityOrientationLock) {
            return copyWith(_this -> _this.activityOrientationLock = activityOrientationLock);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#customUserId} value.
         * @param customUserId New {@link Payments#customUserId} value.
         */
        @NonNull
        public Payments withCustomUserId(@Nullable String customUserId) {
            return copyWith(_this -> _this.customUserId = customUserId);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#attributionUserId} value.
         * @param attributionUserId New {@link Payments#attributionUserId} value.
         */
        @NonNull
        public Payments withAttributionUserId(@Nullable String attributionUserId) {
            return copyWith(_this -> _this.attributionUserId = attributionUserId);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#buyButtonSolutionEnabled} option.
         * @param buyButtonSolutionEnabled New {@link Payments#buyButtonSolutionEnabled} value.
         */
        @NonNull
        public Payments withBuyButtonSolutionEnabled(boolean buyButtonSolutionEnabled) {
            return copyWith(_this -> _this.buyButtonSolutionEnabled = buyButtonSolutionEnabled);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#invokePurchasesUpdatedIfOrderIdMissing} option.
         * @param invokePurchasesUpdatedIfOrderIdMissing New {@link Payments#invokePurchasesUpdatedIfOrderIdMissing} value.
         */
        @NonNull
        public Payments withInvokePurchasesUpdatedForMissingOrderId(boolean invokePurchasesUpdatedIfOrderIdMissing) {
            return copyWith(_this -> _this.invokePurchasesUpdatedIfOrderIdMissing = invokePurchasesUpdatedIfOrderIdMissing);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#emailCollectionConsentOptInEnabled} option.
         * @param emailCollectionConsentOptInEnabled New {@link Payments#emailCollectionConsentOptInEnabled} value.
         */
        @NonNull
        public Payments withEmailCollectionConsentOptInEnabled(boolean emailCollectionConsentOptInEnabled) {
            return copyWith(_this -> _this.emailCollectionConsentOptInEnabled = emailCollectionConsentOptInEnabled);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#eventListeners} value.
         * @param eventListeners New {@link Payments#eventListeners} value.
         */
        @NonNull
        public Payments withEventListeners(@Nullable EventListeners eventListeners) {
            return copyWith(_this -> _this.eventListeners = eventListeners);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#domainOverrideConfig} value.
         * @param domainOverrideConfig New {@link Payments#domainOverrideConfig} value.
         */
        @NonNull
        public Payments withDomainOverrideConfig(@Nullable DomainOverrideConfig domainOverrideConfig) {
            return copyWith(_this -> _this.domainOverrideConfig = domainOverrideConfig);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#queryCancellationReasonEnabled} value.
         * @param queryCancellationReasonEnabled New {@link Payments#queryCancellationReasonEnabled} value.
         */
        @NonNull
        public Payments withQueryCancellationReasonEnabled(boolean queryCancellationReasonEnabled) {
            return copyWith(_this -> _this.queryCancellationReasonEnabled = queryCancellationReasonEnabled);
        }

        /**
         * Copy {@link Payments Payments} instance with modified {@link Payments#redirectAppRelaunch} value.
         * @param redirectAppRelaunch New {@link Payments#redirectAppRelaunch} value.
         */
        @NonNull
        public Payments withRedirectAppRelaunch(boolean redirectAppRelaunch) {
            return copyWith(_this -> _this.redirectAppRelaunch = redirectAppRelaunch);
        }
        //endregion

        //region toString
        @NonNull
        @Override
        public String toString() {
            // The one-line form: fields are separated by ", " with no padding. Theme still adds
            // its own line breaks, because its delimiter is built as "\n" + prePad + "  -> ",
            // which here is "\n  -> ".
            return toString(", ", "");
        }

        @NonNull
        public String toString(@NonNull String delimiter, @NonNull String prePad) {
            // List order is output order. Every entry is a concatenated string, so none is null,
            // which List.of requires.
            List<String> fields = List.of(
                    "RedirectUrl: " + OptionalUtils.fold(
                            Optional.ofNullable(redirectUrl),
                            Uri::toString,
                            () -> "app://xpayment.<application_id>"
                    ),
                    "RedirectTimeout: " + (redirectTimeoutSecs != null ? redirectTimeoutSecs + " sec(s)" : "<external>"),
                    "RedirectButtonText: " + (redirectButtonText != null ? ("'" + redirectButtonText + "'") : "<external>"),
                    "RedirectCondition: " + Optional.ofNullable(redirectCondition).map(Payments::redirectConditionToString).orElse("<external>"),
                    "Theme:\n" + prePad + "  -> " + theme.toString("\n" + prePad + "  -> "),
                    "CloseButton: " + Optional.ofNullable(closeButton).map(button -> button.getClass().getSimpleName()).orElse("<default>"),
                    "Activity: " + Optional.ofNullable(activity).map(activityType -> activityType.getClass().getSimpleName()).orElse("<default>"),
                    "ActivityOrientationLock: " + Optional.ofNullable(activityOrientationLock).flatMap(orientation -> {
                        switch (orientation) {
                            case ACTIVITY_ORIENTATION_LOCK_PORTRAIT:
                                return Optional.of("Portrait");
                            case ACTIVITY_ORIENTATION_LOCK_LANDSCAPE:
                                return Optional.of("Landscape");
                            default:
                                return Optional.empty();
                        }
                    }).orElse("<none>"),
                    "CustomUserId: " + Optional.ofNullable(customUserId).orElse("<none>"),
                    "AttributionUserId: " + Maybe.ofNullable(attributionUserId).orElse("<none>"),
                    "UseBuyButtonSolution: " + buyButtonSolutionEnabled,
                    "InvokePurchasesUpdatedIfOrderIdMissing: " + invokePurchasesUpdatedIfOrderIdMissing,
                    "EmailCollectionConsentOptInEnabled: " + emailCollectionConsentOptInEnabled,
                    "EventListeners: " + eventListeners,
                    "DomainOverrideConfig: " + Optional.ofNullable(domainOverrideConfig).map(dc -> StringUtils.format(
                            "   \nProductionDomain: %s\n   SandboxDomain: %s",
                            Optional.ofNullable(dc.productionDomain).orElse("<none>"),
                            Optional.ofNullable(dc.sandboxDomain).orElse("<none>")
                    )).orElse("<none>"),
                    "QueryCancellationReason: " + queryCancellationReasonEnabled,
                    "RedirectAppRelaunch: " + redirectAppRelaunch
            );

            return ListUtils.reduceToString(fields, delimiter);
        }
        //endregion
        
        //region Other methods
        @NonNull
        static public Payments getDefault() {
            // One shared instance, created on first use and never modified, because every
            // with-method returns a copy.
            return DefaultInstanceHolder.INSTANCE;
        }

        @NonNull
        static String redirectConditionToString(int redirectCondition) {
            // The annotation is source-only, so any int can arrive. Unknown values map to an empty
            // string instead of throwing.
            switch (redirectCondition) {
                case REDIRECT_CONDITION_DISABLED:
                    return "none";
                case REDIRECT_CONDITION_SUCCESS:
                    return "successful";
                case REDIRECT_CONDITION_SUCCESS_OR_CANCELED:
                    return "successful_or_canceled";
                case REDIRECT_CONDITION_ANY:
                    return "any";
                default:
                    return "";
            }
        }

        /**
         * Positional, like Common(). theme is Theme.getDefault(), so toString can call
         * theme.toString. Every other reference is null and every boolean is false.
         */
        Payments() {
            this(
                    null,
                    null,
                    null,
                    null,
                    Theme.getDefault(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    false,
                    false,
                    false,
                    null,
                    null,
                    false,
                    false
            );
        }

        /**
         * Same copy-on-write as Common: the receiver and the shared default keep their values.
         */
        private Payments copyWith(Consumer<ProxyState> apply) {
            ProxyState proxyState = new ProxyState(this);
            apply.accept(proxyState);
            return proxyState.toPayments();
        }

        /**
         * Mirrors every Payments field. A new field needs the same three edits as in Common:
         * field, copy in the constructor, and argument in toPayments.
         */
        private static final class ProxyState {
            public Uri redirectUrl;
            public Integer redirectTimeoutSecs;
            public String redirectButtonText;
            public Integer redirectCondition;
            public Theme theme;
            public CloseButton closeButton;
            public Boolean showLogoEnabled;
            public Activity activity;
            public Integer activityOrientationLock;
            public String customUserId;
            public String attributionUserId;
            public boolean buyButtonSolutionEnabled;
            public boolean invokePurchasesUpdatedIfOrderIdMissing;
            public boolean emailCollectionConsentOptInEnabled;
            public EventListeners eventListeners;
            public DomainOverrideConfig domainOverrideConfig;
            public boolean queryCancellationReasonEnabled;
            public boolean redirectAppRelaunch;

            public ProxyState(Payments instance) {
                this.redirectUrl = instance.redirectUrl;
                this.redirectTimeoutSecs = instance.redirectTimeoutSecs;
                this.redirectButtonText = instance.redirectButtonText;
                this.redirectCondition = instance.redirectCondition;
                this.theme = instance.theme;
                this.closeButton = instance.closeButton;
                this.showLogoEnabled = instance.showLogoEnabled;
                this.activity = instance.activity;
                this.activityOrientationLock = instance.activityOrientationLock;
                this.customUserId = instance.customUserId;
                this.attributionUserId = instance.attributionUserId;
                this.buyButtonSolutionEnabled = instance.buyButtonSolutionEnabled;
                this.invokePurchasesUpdatedIfOrderIdMissing = instance.invokePurchasesUpdatedIfOrderIdMissing;
                this.emailCollectionConsentOptInEnabled = instance.emailCollectionConsentOptInEnabled;
                this.eventListeners = instance.eventListeners;
                this.domainOverrideConfig = instance.domainOverrideConfig;
                this.queryCancellationReasonEnabled = instance.queryCancellationReasonEnabled;
                this.redirectAppRelaunch = instance.redirectAppRelaunch;
            }

            /**
             * Positional: the booleans at positions 12 to 14 and at 17 to 18 compile in any order,
             * so the order must be checked against the constructor by hand.
             */
            public Payments toPayments() {
                return new Payments(
                        redirectUrl,
                        redirectTimeoutSecs,
                        redirectButtonText,
                        redirectCondition,
                        theme,
                        closeButton,
                        showLogoEnabled,
                        activity,
                        activityOrientationLock,
                        customUserId,
                        attributionUserId,
                        buyButtonSolutionEnabled,
                        invokePurchasesUpdatedIfOrderIdMissing,
                        emailCollectionConsentOptInEnabled,
                        eventListeners,
                        domainOverrideConfig,
                        queryCancellationReasonEnabled,
                        redirectAppRelaunch
                );
            }
        }
        //endregion

        //region Interfaces
        /**
         * Event listeners that can be notified when certain events occur.
         */
        public static final class EventListeners {
            //region Members
            /**
             * Track when payments UI is fully open (after all transitions are complete or dialogs are dismissed).
             */
            private final IOpenedListener openedListener;

            /**
             * Track when payments UI is loaded and interactable (web page is loaded).
             */
            private final ILoadedListener loadedListener;

            /**
             * Track when payments UI is closed due to successful payment.
             */
            private final ICompletedListener completedListener;

            /**
             * Track when payments UI is closed due to user cancellation reached.
             */
            private final ICancelledListener cancelledListener;
            //endregion

            //region Getters
            /**
             * Get {@link EventListeners#openedListener} option.
             * @see EventListeners#openedListener
             */
            @Nullable
            public IOpenedListener getOpenedListener() {
                return openedListener;
            }

            /**
             * Get {@link EventListeners#loadedListener} option.
             * @see EventListeners#loadedListener
             */
            @Nullable
            public ILoadedListener getLoadedListener() {
                return loadedListener;
            }

            /**
             * Get {@link EventListeners#completedListener} option.
             * @see EventListeners#completedListener
             */
            @Nullable
            public ICompletedListener getCompletedListener() {
                return completedListener;
            }

            /**
             * Get {@link EventListeners#cancelledListener} option.
             * @see EventListeners#cancelledListener
             */
            @Nullable
            public ICancelledListener getCancelledListener() {
                return cancelledListener;
            }
            //endregion

            //region Proxy methods
            /**
             * Copy {@link EventListeners EventListeners} instance with modified {@link EventListeners#openedListener} value.
             * @param openedListener New {@link EventListeners#openedListener} value.
             */
            @NonNull
            public EventListeners withOpenedListener(@Nullable IOpenedListener openedListener) {
                return copyWith(_this -> _this.openedListener = openedListener);
            }

            /**
             * Copy {@link EventListeners EventListeners} instance with modified {@link EventListeners#loadedListener} value.
             * @param loadedListener New {@link EventListeners#loadedListener} value.
             */
            @NonNull
            public EventListeners withLoadedListener(@Nullable ILoadedListener loadedListener) {
                return copyWith(_this -> _this.loadedListener = loadedListener);
            }

            /**
             * Copy {@link EventListeners EventListeners} instance with modified {@link EventListeners#completedListener} value.
             * @param completedListener New {@link EventListeners#completedListener} value.
             */
            @NonNull
            public EventListeners withCompletedListener(@Nullable ICompletedListener completedListener) {
                return copyWith(_this -> _this.completedListener = completedListener);
            }

            /**
             * Copy {@link EventListeners EventListeners} instance with modified {@link EventListeners#cancelledListener} value.
             * @param cancelledListener New {@link EventListeners#cancelledListener} value.
             */
            @NonNull
            public EventListeners withCancelledListener(@Nullable ICancelledListener cancelledListener) {
                return copyWith(_this -> _this.cancelledListener = cancelledListener);
            }
            //endregion

            //region Other methods
            @NonNull
            static public EventListeners getDefault() {
                return DefaultInstanceHolder.INSTANCE;
            }

            /**
             * Private, so instances come only from the default holder and the with-methods.
             */
            private EventListeners(IOpenedListener openedListener, ILoadedListener loadedListener, ICompletedListener completedListener, ICancelledListener cancelledListener) {
                this.openedListener = openedListener;
                this.loadedListener = loadedListener;
                this.completedListener = completedListener;
                this.cancelledListener = cancelledListener;
            }

            /**
             * Copy-on-write; the shared default keeps all four listeners null.
             */
            private EventListeners copyWith(Consumer<ProxyState> apply) {
                ProxyState proxyState = new ProxyState(this);
                apply.accept(proxyState);
                return proxyState.toEventListeners();
            }
            //endregion

            //region Interfaces
            /**
             * Track when payments UI is fully open (after all transitions are complete or dialogs are dismissed).
             */
            public interface IOpenedListener {
                void onOpened();
            }

            /**
             * Track when payments UI is loaded and interactable (web page is loaded).
             */
            public interface ILoadedListener {
                void onLoaded();
            }

            /**
             * Track when payments UI is closed due to successful payment.
             */
            public interface ICompletedListener {
                void onCompleted();
            }

            /**
             * Track when payments UI is closed due to user cancellation reached.
             */
            public interface ICancelledListener {
                void onCancelled();
            }
            //endregion

            //region Interface helpers
            private static final class ProxyState {
                /**
                 * Copies the four listener references; the listeners themselves are shared between
                 * copies, not duplicated.
                 */
                public ProxyState(EventListeners eventListeners) {
                    this.openedListener = eventListeners.openedListener;
                    this.loadedListener = eventListeners.loadedListener;
                    this.completedListener = eventListeners.completedListener;
                    this.cancelledListener = eventListeners.cancelledListener;
                }

                public EventListeners toEventListeners() {
                    return new EventListeners(openedListener, loadedListener, completedListener, cancelledListener);
                }

                public IOpenedListener openedListener;
                public ILoadedListener loadedListener;
                public ICompletedListener completedListener;
                public ICancelledListener cancelledListener;
            }

            private static final class DefaultInstanceHolder {
                /**
                 * All listeners are null, so code invoking a listener must check the getter for
                 * null first.
                 */
                public static final EventListeners INSTANCE = new EventListeners(null, null, null, null);
            }
            //endregion
        }
        //endregion

        //region Theme
        /**
         * Overrides Web/Tab user interface theme.
         */
        public static final class Theme {
            //region Interfaces
            /**
             * The size of the Web/Tab user interface.
             * See API or contact Privonor support for a list of allowed parameters.
             */
            public static final int SIZE_SMALL = 0;
            public static final int SIZE_MEDIUM = 1;
            public static final int SIZE_LARGE = 2;

            /**
             * Source-only, so sizes outside 0 to 2 can still be stored.
             */
            @Retention(RetentionPolicy.SOURCE)
            @IntDef({SIZE_SMALL, SIZE_MEDIUM, SIZE_LARGE})
            public @interface Size {}
            //endregion

            //region Members
            /**
             * The size of the Web/Tab user interface.
             * See API or contact Privonor support for a list of allowed parameters.
             *
             * Default: {@code null} (Defined by UA).
             * Known values: see {@link Theme#SIZE_SMALL}, {@link Theme#SIZE_MEDIUM}, {@link Theme#SIZE_LARGE}.
             */
            @Nullable
            @Size
            private final Integer size;

            /**
             * Ability to customize the colors of your current Store skin by using the Default or "Light"/"Dark" themes.
             * See {@link Theme.Style Theme.Style} for details.
             *
             * Default: {@code null} (Defined by UA).
             */
            @Nullable
            private final Style style;
            //endregion

            //region Constructor
            public Theme(@Nullable @Size Integer size, @Nullable Style style) {
                this.size = size;
                this.style = style;
            }
            //endregion

            //region Getters
            /**
             * Get {@link Theme#size} option.
             * @see Theme#size
             */
            @Nullable
            @Size
            public Integer getSize() {
                return size;
            }

            /**
             * Get {@link Theme#style} option.
             * @see Theme#style
             */
            @Nullable
            public Style getStyle() {
                return style;
            }
            //endregion

            //region Proxy methods
            /**
             * Copy {@link Theme Theme} instance with modified {@link Theme#size} value.
             * @param size New {@link Theme#size} value.
             */
            @NonNull
            public Theme withSize(@Nullable @Size Integer size) {
                // Returns a new Theme that keeps the current style; the receiver is not changed.
                return new Theme(size, this.style);
            }

            /**
             * Copy {@link Theme Theme} instance with modified {@link Theme#style} value.
             * @param style New {@link Theme#style} value.
             */
            @NonNull
            public Theme withStyle(@Nullable Style style) {
                return new Theme(this.size, style);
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
                // Prints the size through sizeToString, for example 2 as "large", and the style as
                // its class name plus id, for example "Custom (id=abc)" for forCustom("abc").
                List<String> fields = List.of(
                        "Size: " + Optional.ofNullable(size).map(Theme::sizeToString).orElse("<default>"),
                        "Style: " + Optional.ofNullable(style).map(s -> s.getClass().getSimpleName() + " (id=" + s.getId() + ")").orElse("<default>")
                );

                return ListUtils.reduceToString(fields, delimiter);
            }
            //endregion
            
            //region Other methods
            @NonNull
            static public Theme getDefault() {
                // Shared all-null theme, created once on first call.
                return DefaultHolder.instance;
            }

            @NonNull
            static String sizeToString(int size) {
                // An unknown size gives an empty string, so toString prints "Size: " with nothing
                // after it.
                switch (size) {
                    case Theme.SIZE_SMALL: return "small";
                    case Theme.SIZE_MEDIUM: return "medium";
                    case Theme.SIZE_LARGE: return "large";
                    default: return "";
                }
            }

            /**
             * Package-private; both fields null means the payment UI keeps its own size and style.
             * Used for the shared default.
             */
            Theme() { this(null, null); }
            //endregion

            //region Style
            /**
             * Ability to customize the colors of your current Store skin by using the Default or "Light"/"Dark" themes.
             */
            public static abstract class Style {
                //region Members
                private final String id;
                //endregion

                //region Constructor
                /**
                 * Custom style constructor.
                 *
                 * @param id Custom style identifier.
                 */
                protected Style(String id) {
                    // The id is stored unchecked, but getId is annotated @NonNull, so subclasses
                    // and forCustom callers must pass a non-null id.
                    this.id = id;
                }
                //endregion

                //region Getters
                /**
                 * Get {@link Style#id} option.
                 * @see Style#id
                 */
                @NonNull
                public String getId() {
                    return id;
                }
                //endregion

                //region toString
                @NonNull
                @Override
                public String toString() {
                    // Returns the bare id; Theme.toString adds the class name around it.
                    return getId();
                }
                //endregion
                
                //region Other methods
                @NonNull
                public static Style forLight() {
                    // Returns the single static Light, created when Light is initialised.
                    return Light.instance;
                }

                @NonNull
                public static Style forDark() {
                    return Dark.instance;
                }

                @NonNull
                public static Style forCustom(@NonNull String id) {
                    // Returns a new object each call. Style does not override equals, so two
                    // custom styles with the same id are distinct objects; compare them with
                    // getId.
                    return new Custom(id);
                }
                //endregion

                //region Built-in styles
                /**
                 * "Light" style.
                 */
                public static final class Light extends Style {
                    static final Light instance = new Light();

                    //region Constructor
                    Light() {
                        // This fixed literal is the whole identity of the built-in style: getId,
                        // toString and Theme.toString all return or print it unchanged.
                        super("63295a9a2e47fab76f7708e1");
                    }
                    //endregion
                }

                /**
                 * "Dark" style.
                 */
                public static final class Dark extends Style {
                    static final Dark instance = new Dark();

                    //region Constructor
                    Dark() {
                        super("63295aab2e47fab76f7708e3");
                    }
                    //endregion
                }

                /**
                 * Custom style.
                 */
                public static final class Custom extends Style {
                    /**
                     * Package-private; outside code obtains custom styles through Style.forCustom.
                     */
                    Custom(String id) {
                        super(id);
                    }
                }
                //endregion
            }
            //endregion

            //region Holders
            private static final class DefaultHolder {
                public static final Theme instance = new Theme();
            }
            //endregion
        }
        //endregion

        //region Close buttons
        /**
         * Should the close button on product catalog (Product Catalog UI) be visible?
         */
        public static abstract class CloseButton {
            //region Getters
            @NonNull
            public static CloseButton show() {
                // Show and Hide are final with private constructors, so show() and hide() always
                // return these two instances and an identity comparison matches isVisible().
                return Show.INSTANCE;
            }

            @NonNull
            public static CloseButton hide() {
                return Hide.INSTANCE;
            }
            //endregion

            //region Implementations
            /**
             * Keep close button visible.
             */
            public static final class Show extends CloseButton {
                static final Show INSTANCE = new Show();

                //region Constructor
                private Show() {}
                //endregion

                //region visibility override
                @Override
                public boolean isVisible() {
                    // Show reports visible, Hide invisible; there is no third state, and an unset
                    // option is a null CloseButton in Payments.
                    return true;
                }
                //endregion
            }

            /**
             * Hide close button.
             */
            public static final class Hide extends CloseButton {
                static final Hide INSTANCE = new Hide();

                //region Constructor
                private Hide() {}
                //endregion

                //region visibility override
                @Override
                public boolean isVisible() {
                    return false;
                }
                //endregion
            }
            //endregion

            //region Getters
            /**
             * Should the close button on product catalog (Product Catalog UI) be visible?
             */
            public abstract boolean isVisible();
            //endregion
        }
        //endregion

        //region Activities
        /**
         * Specifies what kind of 'activity' will be used to perform logging in, so OAuth2 and Payment UI can function properly.
         */
        public static abstract class Activity {
            //region Getters
            @NonNull
            public static System forSystem() {
                // System and WebView carry no state, so one shared instance serves every call.
                // CustomTabs and TrustedWebActivity carry provider settings and are created fresh
                // on each call.
                return System.Holder.instance;
            }

            @NonNull
            public static CustomTabs forCustomTabs() {
                return new CustomTabs();
            }

            @NonNull
            public static WebView forWebView() {
                return WebView.Holder.instance;
            }

            @NonNull
            public static TrustedWebActivity forTrustedWebActivity() {
                // A TrustedWebActivity without an image; toString then prints just the class name.
                return new TrustedWebActivity(null);
            }

            @NonNull
            public static TrustedWebActivity forTrustedWebActivityWithImage(@NonNull TrustedWebActivity.Image image) {
                return new TrustedWebActivity(image);
            }
            //endregion

            //region Checks
            /**
             * Checks if this activity type is system activity.
             * @see System
             */
            public boolean isSystem() {
                return this instanceof System;
            }

            /**
             * Checks if this activity type is custom tabs activity.
             * @see CustomTabs
             */
            public boolean isCustomTabs() {
                return this instanceof CustomTabs;
            }

            /**
             * Checks if this activity type is web view activity.
             * @see WebView
             */
            public boolean isWebView() {
                return this instanceof WebView;
            }

            /**
             * Checks if this activity type is trusted web activity.
             * @see TrustedWebActivity
             */
            public boolean isTrustedWebActivity() {
                return this instanceof TrustedWebActivity;
            }
            //endregion

            //region Method forwarders
            public <T> T fold(
                    @NonNull Supplier<T> system,
                    @NonNull Supplier<T> webView,
                    @NonNull Supplier<T> customTabs,
                    @NonNull Function<TrustedWebActivity, T> trustedWebActivity) {
                // Type checks run in a fixed order: System, then WebView, then CustomTabs.
                // Anything else falls through to the last branch and is cast to
                // TrustedWebActivity. Activity is public and abstract with no restricting
                // constructor, so any other subclass reaching this method throws a
                // ClassCastException here. toString and mapIfTrustedWebActivity both go through
                // this method, so a new Activity kind needs its own branch and parameter before it
                // can be used with either of them.
                if (isSystem()) {
                    return system.get();
                } else if (isWebView()) {
                    return webView.get();
                } else if (isCustomTabs()) {
                    return customTabs.get();
                } else {
                    return trustedWebActivity.apply((TrustedWebActivity) this);
                }
            }

            /**
             * Map using {@link TrustedWebActivity} only.
             * @param trustedWebActivity Function to map.
             * @param <T> Resulting type.
             * @return Mapped value for a trusted web activity, otherwise {@code null}.
             */
            public <T> T mapIfTrustedWebActivity(@NonNull Function<TrustedWebActivity, T> trustedWebActivity) {
                // Returns null for the three other kinds. It also returns null when the function
                // itself returns null, so a null result does not prove the activity is something
                // other than a TrustedWebActivity.
                return fold(
                    () -> null,
                    () -> null,
                    () -> null,
                    trustedWebActivity
                );
            }

            /**
             * Used for overriding generic toString() of inheritors.
             * @return Descriptive deserialized description.
             */
            @Override
            public String toString() {
                // Example results: "System", "CustomTabs", "TrustedWebActivity", or
                // "TrustedWebActivity(DrawableId)" when a drawable image is set.
                return fold(
                        () -> System.class.getSimpleName(),
                        () -> WebView.class.getSimpleName(),
                        () -> CustomTabs.class.getSimpleName(),
                        twa -> twa.getClass().getSimpleName() + Optional.ofNullable(twa.getImage()).map(img -> "(" + img.getClass().getSimpleName() + ")").orElse("")
                );
            }
            //endregion

            //region Implementations
            /**
             * Use system browser app to open up payment user interface.
             */
            public static final class System extends Activity {
                //region Holder
                private static final class Holder {
                    public static final System instance = new System();
                }
                //endregion
            }

            /**
             * Base class for embedded browser types (examples: {@link CustomTabs}, {@link TrustedWebActivity}).
             * Primary purpose is to control payment provider selection to allow user to pass purchase protection.
             */
            public static abstract class EmbeddedBrowser extends Activity {
                /**
                 * Collections are stored by reference, as the constructor below shows. Changing a
                 * Set or Map after passing it changes this configuration too, and it also changes
                 * every copy made by the with-methods, which share the same references.
                 */
                protected final Set<String> blacklistedProviders;
                protected final boolean internalProviderBlacklistEnabled;
                protected final Set<String> blacklistedTWAProviders;
                protected final boolean internalTWAProviderBlacklistEnabled;
                protected final Map<String, Float> providerWeights;
                protected final boolean fallbackToFirstAvailableTWAProvider;

                /**
                 * Defaults: no explicit blacklists or weights (null), both internal blacklists
                 * enabled, fallback to the first available TWA provider enabled. Unset collections
                 * stay null, so readers of the getters must handle null.
                 */
                protected EmbeddedBrowser() {
                    // Positional: blacklisted providers, internal blacklist flag, blacklisted TWA
                    // providers, internal TWA blacklist flag, weights, fallback flag.
                    this(null, true, null, true, null, true);
                }

                protected EmbeddedBrowser(
                        Set<String> blacklistedProviders,
                        boolean internalProviderBlacklistEnabled,
                        Set<String> blacklistedTWAProviders,
                        boolean internalTWAProviderBlacklistEnabled,
                        Map<String, Float> providerWeights,
                        boolean fallbackToFirstAvailableTWAProvider
                ) {
                    this.blacklistedProviders = blacklistedProviders;
                    this.internalProviderBlacklistEnabled = internalProviderBlacklistEnabled;
                    this.blacklistedTWAProviders = blacklistedTWAProviders;
                    this.internalTWAProviderBlacklistEnabled = internalTWAProviderBlacklistEnabled;
                    this.providerWeights = providerWeights;
                    this.fallbackToFirstAvailableTWAProvider = fallbackToFirstAvailableTWAProvider;
                }

                /**
                 * Rebuilds the common embedded-browser state after a copyWith; both subclasses
                 * construct their copies through this.
                 */
                protected EmbeddedBrowser(@NonNull ProxyState proxyState) {
                    this(
                            proxyState.blacklistedProviders,
                            proxyState.internalProviderBlacklistEnabled,
                            proxyState.blacklistedTWAProviders,
                            proxyState.internalTWAProviderBlacklistEnabled,
                            proxyState.providerWeights,
                            proxyState.fallbackToFirstAvailableTWAProvider
                    );
                }

                public Set<String> getBlacklistedProviders() {
                    return blacklistedProviders;
                }

                public boolean isInternalProviderBlacklistEnabled() {
                    return internalProviderBlacklistEnabled;
                }

                public Set<String> getBlacklistedTWAProviders() {
                    return blacklistedTWAProviders;
                }

                public boolean isInternalTWAProviderBlacklistEnabled() {
                    return internalTWAProviderBlacklistEnabled;
                }

                public Map<String, Float> getProviderWeights() {
                    return providerWeights;
                }

                public boolean isFallbackToFirstAvailableTWAProvider() {
                    return fallbackToFirstAvailableTWAProvider;
                }

                /**
                 * Protected so that both CustomTabs and TrustedWebActivity can use it. It holds
                 * only EmbeddedBrowser fields, so subclass state such as the TWA image must be
                 * carried separately.
                 */
                protected static final class ProxyState {
                    public Set<String> blacklistedProviders;
                    public boolean internalProviderBlacklistEnabled;
                    public Set<String> blacklistedTWAProviders;
                    public boolean internalTWAProviderBlacklistEnabled;
                    public Map<String, Float> providerWeights;
                    public boolean fallbackToFirstAvailableTWAProvider;

                    public ProxyState(@NonNull EmbeddedBrowser instance) {
                        this.blacklistedProviders = instance.blacklistedProviders;
                        this.internalProviderBlacklistEnabled = instance.internalProviderBlacklistEnabled;
                        this.blacklistedTWAProviders = instance.blacklistedTWAProviders;
                        this.internalTWAProviderBlacklistEnabled = instance.internalTWAProviderBlacklistEnabled;
                        this.providerWeights = instance.providerWeights;
                        this.fallbackToFirstAvailableTWAProvider = instance.fallbackToFirstAvailableTWAProvider;
                    }
                }
            }

            /**
             * Use custom tabs built into system browser app to display payment user interface without leaving current application.
             */
            public static final class CustomTabs extends EmbeddedBrowser {
                //region Constructor
                private CustomTabs() { }

                /**
                 * Private and used only by copyWith, so CustomTabs instances come from
                 * forCustomTabs and the with-methods.
                 */
                private CustomTabs(@NonNull EmbeddedBrowser.ProxyState proxyState) {
                    super(proxyState);
                }
                //endregion

                //region copyWith
                @NonNull
                private CustomTabs copyWith(@NonNull Consumer<EmbeddedBrowser.ProxyState> apply) {
                    // Copy-on-write as elsewhere: the receiver keeps its settings and a new
                    // CustomTabs is returned.
                    EmbeddedBrowser.ProxyState proxyState = new EmbeddedBrowser.ProxyState(this);
                    apply.accept(proxyState);
                    return new CustomTabs(proxyState);
                }
                //endregion

                //region Proxy methods
                @NonNull
                public CustomTabs withBlacklistedProviders(Set<String> blacklistedProviders) {
                    // Passing null here stores null, which the getter then returns as is.
                    return copyWith(_this -> _this.blacklistedProviders = blacklistedProviders);
                }

                @NonNull
                public CustomTabs withInternalProviderBlacklistEnabled(boolean internalProviderBlacklistEnabled) {
                    return copyWith(_this -> _this.internalProviderBlacklistEnabled = internalProviderBlacklistEnabled);
                }

                @NonNull
                public CustomTabs withBlacklistedTWAProviders(Set<String> blacklistedTWAProviders) {
                    return copyWith(_this -> _this.blacklistedTWAProviders = blacklistedTWAProviders);
                }

                @NonNull
                public CustomTabs withInternalTWAProviderBlacklistEnabled(boolean internalTWAProviderBlacklistEnabled) {
                    return copyWith(_this -> _this.internalTWAProviderBlacklistEnabled = internalTWAProviderBlacklistEnabled);
                }

                @NonNull
                public CustomTabs withProviderWeights(Map<String, Float> providerWeights) {
                    return copyWith(_this -> _this.providerWeights = providerWeights);
                }

                @NonNull
                public CustomTabs withFallbackToFirstAvailableTWAProvider(boolean fallbackToFirstAvailableTWAProvider) {
                    return copyWith(_this -> _this.fallbackToFirstAvailableTWAProvider = fallbackToFirstAvailableTWAProvider);
                }
                //endregion
            }

            /**
             * Use trusted web activity to display payment user interface, optionally with an image.
             */
            public static final class TrustedWebActivity extends EmbeddedBrowser {
                //region Members
                @Nullable
                private final Image image;
                //endregion

                //region Constructor
                private TrustedWebActivity(@Nullable Image image) {
                    // Implicitly calls EmbeddedBrowser(), so a new TrustedWebActivity starts with
                    // the default provider settings.
                    this.image = image;
                }

                /**
                 * The image travels beside the ProxyState because it is not part of it; without
                 * this parameter every with-call would drop the image.
                 */
                private TrustedWebActivity(@Nullable Image image, @NonNull EmbeddedBrowser.ProxyState proxyState) {
                    super(proxyState);
                    this.image = image;
                }
                //endregion

                //region Getters
                @Nullable
                public Image getImage() {
                    return image;
                }
                //endregion

                //region copyWith
                @NonNull
                private TrustedWebActivity copyWith(@NonNull Consumer<EmbeddedBrowser.ProxyState> apply) {
                    EmbeddedBrowser.ProxyState proxyState = new EmbeddedBrowser.ProxyState(this);
                    apply.accept(proxyState);
                    // The image is taken from this instance. No with-method changes the image, so
                    // it stays as chosen by the factory call that made the first instance.
                    return new TrustedWebActivity(image, proxyState);
                }
                //endregion

                //region Proxy methods
                @NonNull
                public TrustedWebActivity withBlacklistedProviders(Set<String> blacklistedProviders) {
                    return copyWith(_this -> _this.blacklistedProviders = blacklistedProviders);
                }

                @NonNull
                public TrustedWebActivity withInternalProviderBlacklistEnabled(boolean internalProviderBlacklistEnabled) {
                    return copyWith(_this -> _this.internalProviderBlacklistEnabled = internalProviderBlacklistEnabled);
                }

                @NonNull
                public TrustedWebActivity withBlacklistedTWAProviders(Set<String> blacklistedTWAProviders) {
                    return copyWith(_this -> _this.blacklistedTWAProviders = blacklistedTWAProviders);
                }

                @NonNull
                public TrustedWebActivity withInternalTWAProviderBlacklistEnabled(boolean internalTWAProviderBlacklistEnabled) {
                    return copyWith(_this -> _this.internalTWAProviderBlacklistEnabled = internalTWAProviderBlacklistEnabled);
                }

                @NonNull
                public TrustedWebActivity withProviderWeights(Map<String, Float> providerWeights) {
                    return copyWith(_this -> _this.providerWeights = providerWeights);
                }

                @NonNull
                public TrustedWebActivity withFallbackToFirstAvailableTWAProvider(boolean fallbackToFirstAvailableTWAProvider) {
                    return copyWith(_this -> _this.fallbackToFirstAvailableTWAProvider = fallbackToFirstAvailableTWAProvider);
                }
                //endregion

                //region Interfaces
                public static abstract class Image {
                    /**
                     * The public constructor lets outside code subclass Image; such subclasses end
                     * up on the error path of fold.
                     */
                    public Image() {}

                    public static DrawableId forDrawableId(int id) {
                        // A new object each call; the resource id is stored without any check.
                        return new DrawableId(id);
                    }

                    public static Filepath forFilepath(@NonNull String path) {
                        return new Filepath(path);
                    }

                    public static Image.Default forDefault() {
                        // Every call returns the same Default, since its constructor is private
                        // and only the holder creates one.
                        return Default.InstanceHolder.INSTANCE;
                    }

                    public <T> T fold(@NonNull Function<DrawableId, T> drawableIdMapper, @NonNull Function<Filepath, T> filepathMapper, @NonNull Supplier<T> defaultMapper) {
                        // Checks DrawableId, then Filepath, then Default. The three classes are
                        // unrelated final subclasses, so the order does not change the result for
                        // them.
                        if (this instanceof DrawableId) {
                            return drawableIdMapper.apply((DrawableId) this);
                        } else if (this instanceof Filepath) {
                            return filepathMapper.apply((Filepath) this);
                        } else if (this instanceof Default) {
                            return defaultMapper.get();
                        }

                        // Reached only by an Image subclass other than DrawableId, Filepath and
                        // Default, which outside code can create through the public constructor.
                        // The error is logged and null is returned without calling any mapper.
                        // Callers of fold must therefore accept a null result for such images.
                        Logger.error(Error.of("Unsupported activity type '%s'", getClass().getSimpleName()));
                        return null;
                    }

                    /**
                     * Show image resolved using drawable resource identifier.
                     */
                    public static final class DrawableId extends Image {
                        private final int id;
                        DrawableId(int id) { this.id = id; }

                        public int getId() {
                            return id;
                        }
                    }

                    /**
                     * Show image using path in file system.
                     */
                    public static final class Filepath extends Image {
                        private final String path;
                        Filepath(@NonNull String path) { this.path = path; }

                        @NonNull
                        public String getPath() {
                            return path;
                        }
                    }

                    /**
                     * Show image resolved using default key.
                     */
                    public static final class Default extends Image {
                        /**
                         * Private, so the holder's INSTANCE is the only Default.
                         */
                        private Default() {}

                        static final class InstanceHolder {
                            static final Default INSTANCE = new Default();
                        }
                    }
                }
                //endregion
            }

            /**
             * Use {@link WebView} to display payment user interface over current application.
             * You must enable {@link android.Manifest.permission#INTERNET} permission in your manifest.
             */
            public static final class WebView extends Activity {
                //region Holder
                private static final class Holder {
                    public static final WebView instance = new WebView();
                }
                //endregion
            }
            //endregion
        }
        //endregion

        //region Domain overrides
        /**
         * Override domains where Payment UI API requests are performed.
         */
        public static final class DomainOverrideConfig {
            //region Members
            @Nullable
            private final String productionDomain;

            @Nullable
            private final String sandboxDomain;
            //endregion

            //region Getters
            /**
             * Get Production domain override.
             * @see DomainOverrideConfig#productionDomain
             */
            @Nullable
            public String getProductionDomain() {
                return productionDomain;
            }

            /**
             * Get Sandbox domain override.
             * @see DomainOverrideConfig#sandboxDomain
             */
            @Nullable
            public String getSandboxDomain() {
                return sandboxDomain;
            }
            //endregion

            //region proxy methods
            /**
             * Copy {@link DomainOverrideConfig DomainOverrideConfig} instance with modified {@link DomainOverrideConfig#productionDomain} value.
             * @param productionDomain New {@link DomainOverrideConfig#productionDomain} value.
             */
            @NonNull
            public DomainOverrideConfig withProductionDomain(@Nullable String productionDomain) {
                // Returns a copy that keeps the current sandbox domain.
                return copyWith(_this -> _this.productionDomain = productionDomain);
            }

            @NonNull
            public DomainOverrideConfig withSandboxDomain(@Nullable String sandboxDomain) {
                // Returns a copy that keeps the current production domain.
                return copyWith(_this -> _this.sandboxDomain = sandboxDomain);
            }
            //endregion

            //region Other methods
            @NonNull
            public static DomainOverrideConfig getDefault() {
                return Holder.instance;
            }

            /**
             * Private, so instances come only from getDefault and the with-methods.
             */
            private DomainOverrideConfig(@Nullable String productionDomain, @Nullable String sandboxDomain) {
                this.productionDomain = productionDomain;
                this.sandboxDomain = sandboxDomain;
            }

            /**
             * Copy-on-write: the default with both domains null is never changed.
             */
            private DomainOverrideConfig copyWith(Consumer<ProxyState> apply) {
                ProxyState proxyState = new ProxyState(this);
                apply.accept(proxyState);
                return proxyState.toConfig();
            }
            //endregion

            //region Implementation helpers
            private static final class ProxyState {
                /**
                 * These fields are private, but the enclosing class can still read and write them
                 * through the lambdas in copyWith, since Java allows access between nested
                 * classes.
                 */
                @Nullable
                private String productionDomain;

                @Nullable
                private String sandboxDomain;

                public ProxyState(DomainOverrideConfig importFrom) {
                    this.productionDomain = importFrom.productionDomain;
                    this.sandboxDomain = importFrom.sandboxDomain;
                }

                public DomainOverrideConfig toConfig() {
                    return new DomainOverrideConfig(
                            productionDomain,
                            sandboxDomain
                    );
                }
            }
            //endregion

            //region Holder
            private static final class Holder {
                /**
                 * Both null, meaning no domain override.
                 */
                public static final DomainOverrideConfig instance = new DomainOverrideConfig(null, null);
            }
            //endregion
        }
        //endregion

        //region Holder
        private static final class DefaultInstanceHolder {
            public static final Payments INSTANCE = new Payments();
        }
        //endregion
    }
    //endregion

    //region Analytics
    public static final class Analytics {
        //region Members
        @Nullable private final String gameEngine;

        @Nullable private final String gameEngineVersion;
        //endregion

        //region Constructor
        Analytics(@Nullable String gameEngine, @Nullable String gameEngineVersion) {
            // Package-private; outside code starts from getDefault and the with-methods.
            this.gameEngine = gameEngine;
            this.gameEngineVersion = gameEngineVersion;
        }
        //endregion

        //region Getters
        /**
         * Get {@link Analytics#gameEngine} option.
         * @see Analytics#gameEngine
         */
        @Nullable public String getGameEngine() {
            return gameEngine;
        }

        /**
         * Get {@link Analytics#gameEngineVersion} option.
         * @see Analytics#gameEngineVersion
         */
        @Nullable public String getGameEngineVersion() {
            return gameEngineVersion;
        }
        //endregion

        //region Proxy methods
        /**
         * Copy {@link Analytics Analytics} instance with modified {@link Analytics#gameEngine} value.
         * @param gameEngine New {@link Analytics#gameEngine} value.
         */
        @NonNull
        public Analytics withGameEngine(@Nullable String gameEngine) {
            // Returns a new Analytics that keeps the version; the receiver is not changed.
            return new Analytics(gameEngine, this.gameEngineVersion);
        }

        /**
         * Copy {@link Analytics Analytics} instance with modified {@link Analytics#gameEngineVersion} value.
         * @param gameEngineVersion New {@link Analytics#gameEngineVersion} value.
         */
        @NonNull
        public Analytics withGameEngineVersion(@Nullable String gameEngineVersion) {
            // Returns a new Analytics that keeps the engine; the receiver is not changed.
            return new Analytics(this.gameEngine, gameEngineVersion);
        }
        //endregion

        //region toString
        @NonNull
        @Override
        public String toString() {
            return toString("\n  -> ");
        }

        @NonNull
        public String toString(@NonNull String delimiter) {
            // A null value prints as "null" because plain concatenation is used here, unlike the
            // placeholders in Common and Payments.
            List<String> fields = List.of(
                    "GameEngine: " + gameEngine,
                    "GameEngineVersion: " + gameEngineVersion
            );
            return ListUtils.reduceToString(fields, delimiter);
        }
        //endregion

        //region Other methods
        @NonNull
        static public Analytics getDefault() {
            return DefaultHolder.INSTANCE;
        }
        //endregion

        //region Holder
        private static final class DefaultHolder {
            /**
             * Both null: no engine or version reported by default.
             */
            public static final Analytics INSTANCE = new Analytics(null, null);
        }
        //endregion
    }
    //endregion
}

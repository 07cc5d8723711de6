package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Facilitates communication with the billing implementation.
 *
 * <p>A new instance can be obtained via a {@link BillingClient.Builder} returned by
 * {@link BillingClient#newBuilder}.
 *
 * <p>The client should be connected via {@link #startConnection} before making requests.
 * {@link #getConnectionState()} reports whether the client is {@code CONNECTED}.
 */
public class BillingClient {
    /**
     * Both defaults are true, and buildAsync rejects the builder if either flag is false.
     */
    private static final boolean DEFAULT_PENDING_PURCHASES_ENABLED = true;
    private static final boolean DEFAULT_EXTERNAL_PURCHASING_ENABLED = true;
    /**
     * Upper bound on how long build() blocks. 1000 * 30.0f gives a 30000 ms wait.
     */
    private static final float ASYNC_BUILD_TIMEOUT_IN_SECS = 30.0f;
    private final IBillingClientImpl impl;

    /**
     * Codes are not contiguous: nothing here uses 9 to 11, so these values should not be treated
     * as a range.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    /**
     * Values returned by getConnectionState(). CLOSED is the fallback when the implementation
     * state matches none of the other three.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ConnectionState {
        /**
         * The client is not connected.
         */
        int DISCONNECTED = 0;
        /**
         * The client is in the process of connecting, see
         * {@link #startConnection(BillingClientStateListener)}.
         */
        int CONNECTING = 1;
        /**
         * The client is connected and ready to accept requests.
         *
         * @see #isReady()
         * @see #startConnection(BillingClientStateListener)
         */
        int CONNECTED = 2;
        /**
         * The client is neither disconnected, connecting nor connected.
         */
        int CLOSED = 3;
    }

    /**
     * Keys passed to isFeatureSupported. The string value is what gets passed on, not the constant
     * name.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface FeatureType {
        String ALTERNATIVE_BILLING_ONLY = "jjj";

        String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";

        String SUBSCRIPTIONS = "subscriptions";

        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";

        String IN_APP_MESSAGING = "bbb";

        String PRODUCT_DETAILS = "fff";

        String BILLING_CONFIG = "ggg";
    }

    /**
     * The TYPE_USE target lets this annotation mark uses of a type, such as a String parameter
     * type.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE_USE)
    public @interface ProductType {
        String SUBS = "subs";
        String INAPP = "inapp";
        String PLAY_PASS_SUBS = "play_pass_subs";
        String BUNDLE = "bundle";

        String VIRTUAL_CURRENCY = "virtual_currency";
    }

    /**
     * Collects the arguments. Nothing is checked until buildAsync or build runs.
     */
    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        /**
         * The enable methods can only set these to true again.
         */
        private boolean pendingPurchasesEnabled = DEFAULT_PENDING_PURCHASES_ENABLED;
        private boolean externalPurchasingEnabled = DEFAULT_EXTERNAL_PURCHASING_ENABLED;
        private Config config;

        /**
         * Constructs a new instance of {@link BillingClient.Builder}.
         */
        private Builder(final Context context) {
            this.context = context;
        }

        /**
         * Sets a listener for purchase updates, which is a mandatory parameter.
         *
         * @param listener purchase updates listener
         */
        public Builder setListener(final PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Enables handling of pending purchases transactions for one-time products.
         *
         * <p><b>NOTE:</b> Handling of pending purchases is enabled by default.
         */
        Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        /**
         * Enables external purchasing.
         *
         * <p><b>NOTE:</b> External purchasing is enabled by default.
         */
        Builder enableExternalPurchasing() {
            externalPurchasingEnabled = true;
            return this;
        }

        /**
         * Sets a configuration for the billing client, which is a mandatory parameter.
         *
         * @param config valid billing client configuration
         */
        public Builder setConfig(final Config config) {
            this.config = config;
            return this;
        }

        /**
         * Validates the builder's arguments and creates a {@link BillingClient} asynchronously.
         * The outcome is reported to the given listener.
         */
        public void buildAsync(final IBillingClientCreateListener creationListener) {
            // The checks run in this order, and only the first failure is reported. These failures
            // reach the listener synchronously on the calling thread.
            if (context == null) {
                creationListener.onBillingClientCreateFailed(BillingResult.create(BillingResponseCode.DEVELOPER_ERROR,
                        "A valid Context is required."));
                return;
            }

            if (!pendingPurchasesEnabled) {
                creationListener.onBillingClientCreateFailed(BillingResult.create(BillingResponseCode.DEVELOPER_ERROR,
                        "Pending purchases for one-time products must be enabled."));
                return;
            }

            if (!externalPurchasingEnabled) {
                creationListener.onBillingClientCreateFailed(BillingResult.create(BillingResponseCode.DEVELOPER_ERROR,
                        "External purchasing must be enabled using `Builder.enableExternalPurchasing()`."));
                return;
            }

            if (listener == null) {
                creationListener.onBillingClientCreateFailed(BillingResult.create(BillingResponseCode.DEVELOPER_ERROR,
                        "A valid listener for purchase updates is required."));
                return;
            }

            if (config == null) {
                creationListener.onBillingClientCreateFailed(BillingResult.create(BillingResponseCode.DEVELOPER_ERROR,
                        "A valid configuration is required."));
                return;
            }

            // The steps below run only after every check passes. The logger is set to the
            // configured level before the first debug call.
            PaymentFlowRegistry.markProcessAlive();
            Logger.init(config.getCommon().getLogLevel());
            PaymentRedirectPreferences.persist(context, config.getPayments().isRedirectAppRelaunchEnabled());
            Logger.debug(config.toString());

            // Each build gets a fresh pool. It is handed to the implementation and also runs the
            // completion callback below.
            final ThreadPool pool = new ThreadPool();
            final BillingClientImplArgs args = new BillingClientImplArgs(config, context, pool, listener);

            // The factory outcome is delivered on the pool's executor. Success and factory
            // failures therefore reach the listener on a pool thread, unlike the synchronous
            // validation failures above.
            FutureUtils.ifCompleted(BillingClientFactory.create(args),
                    either -> either.voidFold(
                            creationListener::onBillingClientCreateFailed,
                            impl -> creationListener.onBillingClientCreated(new BillingClient(impl))
                    ),
                    pool.getExecutorService());
        }

        /**
         * Creates a {@link BillingClient} instance with the provided arguments, waiting for
         * {@link #buildAsync} to finish.
         *
         * @throws IllegalArgumentException if creation fails, times out or is interrupted
         */
        public BillingClient build() throws IllegalArgumentException {
            // Bridges the callback API to a blocking call. A validation failure completes this
            // future before buildAsync returns, so get() returns at once in that case.
            final CompletableFuture<Either<BillingResult, BillingClient>> future = new CompletableFuture<>();

            buildAsync(new IBillingClientCreateListener() {
                @Override
                public void onBillingClientCreated(final BillingClient billingClient) {
                    FutureUtils.completeAsRight(future, billingClient);
                }

                @Override
                public void onBillingClientCreateFailed(final BillingResult creationResult) {
                    FutureUtils.completeAsLeft(future, creationResult);
                }
            });

            try {
                // The calling thread stays blocked for up to 30000 ms.
                final Either<BillingResult, BillingClient> either = future.get(
                        (long) (1000 * ASYNC_BUILD_TIMEOUT_IN_SECS), TimeUnit.MILLISECONDS);

                // A Left carries the BillingResult, and its debug message becomes the exception
                // text.
                if (either.isLeft())
                    throw new IllegalArgumentException(either.getLeft().getDebugMessage());

                return either.getRight();
            } catch (final TimeoutException e) {
                // After a timeout the creation may still finish on the pool. Its result then lands
                // in a future nobody reads.
                throw new IllegalArgumentException("Billing client creation has been going on for too long.");
            } catch (final ExecutionException | InterruptedException e) {
                // Any other failure, including interruption, is logged and rethrown with a generic
                // message.
                Logger.errorD("An exception has occurred, while building a billing client", e);
                throw new IllegalArgumentException("Billing client creation has encountered an internal unrecoverable error.");
            }
        }
    }

    /**
     * Only created by Builder after the factory succeeds. Every method below delegates to impl.
     */
    private BillingClient(final IBillingClientImpl impl) {
        this.impl = impl;
    }

    /**
     * Creates a new builder instance of {@link Builder} that can be used to construct a {@link BillingClient}.
     */
    public static Builder newBuilder(final Context context) {
        return new Builder(context);
    }

    /**
     * Initiates the billing flow for a product purchase.
     *
     * @param activity Activity to use.
     * @param params   Params to configure the purchase flow.
     * @return the result of launching the flow.
     * @see Activity
     * @see BillingFlowParams
     */
    public BillingResult launchBillingFlow(final Activity activity, final BillingFlowParams params) {
        return impl.launchBillingFlow(activity, params);
    }

    /**
     * Initiates the billing flow for a token-based purchase.
     *
     * <p>If the parameters cannot be built or launching fails with an exception, an error result is returned.
     *
     * @param activity       Activity to use.
     * @param paymentToken   Payment token of the purchase.
     * @param developerPayload Developer payload passed along with the purchase.
     * @return the result of launching the flow.
     * @see Activity
     * @see BillingFlowTokenParams
     */
    public BillingResult launchBillingFlow(final Activity activity, final String paymentToken, final String developerPayload) {
        // Building the params or launching may throw. Either way the caller gets an error
        // BillingResult instead of an exception.
        try {
            final BillingFlowTokenParams params = BillingFlowTokenParams.newBuilder()
                    .setPaymentToken(paymentToken)
                    .setDeveloperPayload(developerPayload)
                    .build();

            return impl.launchBillingFlow(activity, params);
        } catch (final Exception e) {
            return Error.of(e, "Failed to launch a token based billing flow (token=%s)", paymentToken).toBillingResult();
        }
    }

    /**
     * Initiates the billing flow for a token-based purchase.
     *
     * @param activity Activity to use.
     * @param params   Params to configure the purchase flow.
     * @return the result of launching the flow.
     * @see Activity
     * @see BillingFlowTokenParams
     */
    public BillingResult launchBillingFlow(final Activity activity, final BillingFlowTokenParams params) {
        return impl.launchBillingFlow(activity, params);
    }

    /**
     * Acknowledges a purchase.
     *
     * @param acknowledgePurchaseParams Parameters to acknowledge a purchase. See {@link
     *                                  AcknowledgePurchaseParams}.
     * @param listener             The listener for the acknowledge purchase operation. See {@link
     *                                  AcknowledgePurchaseResponseListener}.
     */
    void acknowledgePurchase(
            final AcknowledgePurchaseParams acknowledgePurchaseParams,
            final AcknowledgePurchaseResponseListener listener) {
        impl.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Consumes a purchased product.
     *
     * @param consumeParams Parameters to consume a product. See {@link ConsumeParams}.
     * @param listener      The listener for the consume purchase operation. See {@link
     *                      ConsumeResponseListener}.
     */
    public void consumeAsync(
            final ConsumeParams consumeParams,
            final ConsumeResponseListener listener) {
        impl.consumeAsync(consumeParams, listener);
    }

    /**
     * Validates a purchase asynchronously.
     *
     * @param validateParams Parameters of the validation. See {@link ValidateParams}.
     * @param listener       The listener for the validation result. See {@link
     *                       ValidateResponseListener}.
     */
    public void validateAsync(final ValidateParams validateParams, ValidateResponseListener listener) {
        impl.validateAsync(validateParams, listener);
    }

    /**
     * Ends the connection of this client.
     */
    public void endConnection() {
        impl.endConnection();
    }

    /**
     * Fetches the billing configuration asynchronously; the result is delivered to the listener.
     */
    void getBillingConfigAsync(final GetBillingConfigParams getBillingConfigParams, BillingConfigResponseListener listener) {
        impl.getBillingConfigAsync(getBillingConfigParams, listener);
    }

    /**
     * Launches an asynchronous product details request. The result is returned via
     * {@link ProductDetailsResponseListener}.
     *
     * @param queryProductDetailsParams parameters of the query. See {@link QueryProductDetailsParams}.
     * @param listener                  response listener that will receive the product details. See
     *                                  {@link ProductDetailsResponseListener}.
     */
    public void queryProductDetailsAsync(
            final QueryProductDetailsParams queryProductDetailsParams,
            final ProductDetailsResponseListener listener) {
        impl.queryProductDetailsAsync(queryProductDetailsParams, listener);
    }

    /**
     * Performs a purchase history request. The result is returved via
     * {@link PurchaseHistoryResponseListener}.
     *
     * @param queryPurchaseHistoryParams params required to perform purchase history request. See {@link
     *                                   QueryPurchaseHistoryParams}.
     * @param listener                   listener that will be invoked once the purchase history has
     *                                   been queried. See {@link PurchaseHistoryResponseListener}.
     */
    void queryPurchaseHistoryAsync(
            final QueryPurchaseHistoryParams queryPurchaseHistoryParams,
            final PurchaseHistoryResponseListener listener) {
        impl.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, listener);
    }

    /**
     * Performs a purchases request that returns the result through a callback listener.
     *
     * @param queryPurchasesParams parameters to query purchases.
     * @param listener             listener to purchase query response.
     */
    public void queryPurchasesAsync(
            final QueryPurchasesParams queryPurchasesParams,
            final PurchasesResponseListener listener) {
        impl.queryPurchasesAsync(queryPurchasesParams, listener);
    }

    /**
     * Starts up the billing client setup process asynchronously.
     *
     * <p>The given {@link BillingClientStateListener} receives the outcome of the setup.
     *
     * @param listener to start setup process asynchronously
     */
    public void startConnection(final BillingClientStateListener listener) {
        impl.startConnection(listener);
    }

    /**
     * Checks if the specified feature is supported.
     *
     * @param feature one of {@link FeatureType}.
     * @return the result of the check.
     */
    public BillingResult isFeatureSupported(@FeatureType final String feature) {
        return impl.isFeatureSupported(feature);
    }

    // requests an authentication token, delivered to the callback
    public void getAuthenticationToken(IAuthenticationTokenCallback callback) {
        impl.getAuthenticationToken(callback);
    }

    /**
     * @return the {@link ConnectionState} matching the current state of the underlying implementation.
     */
    @ConnectionState
    public int getConnectionState() {
        // The checks run in order and the first match wins. A state that reports none of the three
        // maps to CLOSED.
        final IBillingConnectionState billingConnectionState = impl.getBillingConnectionState();

        if (billingConnectionState.isDisconnected()) {
            return ConnectionState.DISCONNECTED;
        }
        if (billingConnectionState.isConnecting()) {
            return ConnectionState.CONNECTING;
        }
        if (billingConnectionState.isConnected()) {
            return ConnectionState.CONNECTED;
        }

        return ConnectionState.CLOSED;
    }

    /**
     * @return whether the client is in the {@link ConnectionState#CONNECTED} state
     */
    public boolean isReady() {
        // CONNECTING, DISCONNECTED and CLOSED all read as not ready.
        return getConnectionState() == ConnectionState.CONNECTED;
    }
}

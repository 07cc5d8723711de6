/*
 * Base for the billing implementations behind BillingClient. The constructor copies the
 * configuration, context and purchases listener out of the args once, and subclasses read them
 * through the protected getters while they implement the abstract operations. Results of the
 * asynchronous operations go to the listener passed with each call, and subclasses can use
 * scheduleOnMainThread to hand those results over on the main thread.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

/**
 * A billing implementation behind {@link BillingClient}, which delegates every call to it.
 */
abstract class IBillingClientImpl {
    private final ConfigWithoutIntegration config;
    private final Context context;
    /**
     * The purchases listener taken from the args, held for the life of the implementation and
     * separate from the listener that each asynchronous call takes.
     */
    private final PurchasesUpdatedListener listener;

    /**
     * Copies the three values out of args, so subclasses need no reference to args itself.
     */
    protected IBillingClientImpl(BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        this.config = args.getConfig();
        this.context = args.getContext();
        this.listener = args.getListener();
    }

    protected ConfigWithoutIntegration getConfig() {
        return config;
    }

    protected Context getContext() {
        return context;
    }

    protected PurchasesUpdatedListener getListener() {
        return listener;
    }

    /**
     * Posts the runnable to the main looper; it never runs inline, even on the main thread.
     */
    protected void scheduleOnMainThread(Runnable runnable) {
        MainThreadScheduler.schedule(runnable);
    }

    /**
     * The launch and feature checks return their BillingResult directly, unlike the void methods
     * that report to a listener.
     */
    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    /**
     * Overload for flows started from a BillingFlowTokenParams instead of a BillingFlowParams.
     */
    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowTokenParams params);

    public abstract BillingResult isFeatureSupported(@BillingClient.FeatureType String feature);

    public abstract void acknowledgePurchase(
            AcknowledgePurchaseParams acknowledgePurchaseParams,
            AcknowledgePurchaseResponseListener listener);

    public abstract void consumeAsync(ConsumeParams consumeParams, ConsumeResponseListener listener);

    public abstract void validateAsync(ValidateParams validateParams, ValidateResponseListener listener);

    public abstract void endConnection();

    public abstract void getBillingConfigAsync(
            GetBillingConfigParams getBillingConfigParams,
            BillingConfigResponseListener listener);

    public abstract void queryProductDetailsAsync(
            QueryProductDetailsParams params,
            ProductDetailsResponseListener listener);

    public abstract void queryPurchaseHistoryAsync(
            QueryPurchaseHistoryParams queryPurchaseHistoryParams,
            PurchaseHistoryResponseListener listener);

    public abstract void queryPurchasesAsync(
            QueryPurchasesParams queryPurchasesParams,
            PurchasesResponseListener listener);

    public abstract void startConnection(BillingClientStateListener listener);

    /**
     * Read by BillingClient to answer its connection-state queries.
     */
    public abstract IBillingConnectionState getBillingConnectionState();

    public abstract void getAuthenticationToken(IAuthenticationTokenCallback callback);
}

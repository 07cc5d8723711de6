/*
 * Token-flow counterpart of LaunchBillingFlowConsumer: holds the values of a token-based billing
 * flow and, when given a result, forwards them with it to
 * BillingClientImplPrivonor.launchTokenPaymentFlow. It carries BillingFlowTokenParams and the
 * payment token in place of product details and a nonce.
 */
package com.privonor.android.mobile;

import android.app.Activity;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public final class LaunchTokenBillingFlowConsumer implements Consumer {
    public final BillingClientImplPrivonor impl;
    public final CompletableFuture future;
    public final Activity activity;
    public final boolean sandboxEnabled;
    public final BillingFlowTokenParams params;
    public final ConfigWithoutIntegration.Payments payments;
    public final ConfigWithoutIntegration.Payments.EventListeners listeners;
    public final Consumer mkOnError;
    public final String paymentToken;
    public final ConfigWithoutIntegration.Common common;
    public final AsyncRetryScheduler.Canceller canceller;
    /**
     * Stores the eleven values as given, with no checks here.
     */
    public LaunchTokenBillingFlowConsumer(BillingClientImplPrivonor impl, CompletableFuture future, Activity activity,
            boolean sandboxEnabled, BillingFlowTokenParams params, ConfigWithoutIntegration.Payments payments,
            ConfigWithoutIntegration.Payments.EventListeners listeners, Consumer mkOnError, String paymentToken,
            ConfigWithoutIntegration.Common common, AsyncRetryScheduler.Canceller canceller) {
        this.impl = impl;
        this.future = future;
        this.activity = activity;
        this.sandboxEnabled = sandboxEnabled;
        this.params = params;
        this.payments = payments;
        this.listeners = listeners;
        this.mkOnError = mkOnError;
        this.paymentToken = paymentToken;
        this.common = common;
        this.canceller = canceller;
    }

    /**
     * The result is cast to Either before the call, so only an Either or null gets through. The
     * captured values follow in constructor order, with the result last.
     */
    @Override
    public final void accept(Object result) {
        this.impl.launchTokenPaymentFlow(this.future,
                this.activity, this.sandboxEnabled, this.params, this.payments, this.listeners, this.mkOnError,
                this.paymentToken, this.common, this.canceller, (Either) result);
    }
}

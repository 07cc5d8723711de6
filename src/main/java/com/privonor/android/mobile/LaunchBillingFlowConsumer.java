/*
 * Packs the state of a product-based billing flow into a Consumer, so the next step can be handed
 * to code that accepts only a callback. accept forwards every captured value, in constructor
 * order, plus the received result to BillingClientImplPrivonor.launchSkuPaymentFlow.
 */
package com.privonor.android.mobile;

import android.app.Activity;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public final class LaunchBillingFlowConsumer implements Consumer {
    public final BillingClientImplPrivonor impl;
    public final CompletableFuture future;
    public final ConfigWithoutIntegration.Payments.EventListeners listeners;
    public final String paymentNonce;
    public final Consumer mkOnError;
    public final Activity activity;
    public final boolean sandboxEnabled;
    public final ConfigWithoutIntegration.Payments payments;
    public final ConfigWithoutIntegration.Common common;
    public final AsyncRetryScheduler.Canceller canceller;
    public final ProductDetails details;
    /**
     * Keeps the references as given. The impl field decides which BillingClientImplPrivonor
     * instance handles the result.
     */
    public LaunchBillingFlowConsumer(BillingClientImplPrivonor impl, CompletableFuture future,
            ConfigWithoutIntegration.Payments.EventListeners listeners, String paymentNonce, Consumer mkOnError,
            Activity activity, boolean sandboxEnabled, ConfigWithoutIntegration.Payments payments,
            ConfigWithoutIntegration.Common common, AsyncRetryScheduler.Canceller canceller,
            ProductDetails details) {
        this.impl = impl;
        this.future = future;
        this.listeners = listeners;
        this.paymentNonce = paymentNonce;
        this.mkOnError = mkOnError;
        this.activity = activity;
        this.sandboxEnabled = sandboxEnabled;
        this.payments = payments;
        this.common = common;
        this.canceller = canceller;
        this.details = details;
    }

    /**
     * The raw Consumer takes Object, so the result is cast to Either. Any other type throws
     * ClassCastException before launchSkuPaymentFlow runs, while null passes through the cast.
     */
    @Override
    public final void accept(Object result) {
        this.impl.launchSkuPaymentFlow(this.future,
                this.listeners, this.paymentNonce, this.mkOnError, this.activity, this.sandboxEnabled, this.payments,
                this.common, this.canceller, this.details, (Either) result);
    }
}

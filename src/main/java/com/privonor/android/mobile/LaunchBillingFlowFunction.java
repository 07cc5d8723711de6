/*
 * A Function that turns an AuthPayload into the next step of a product purchase. It calls
 * createOrderForAuthenticatedState on the captured impl with the stored activity, config,
 * products, params, nonce, watch and canceller.
 */
package com.privonor.android.mobile;

import android.app.Activity;

import java.util.List;
import java.util.function.Function;

public final class LaunchBillingFlowFunction implements Function {
    public final BillingClientImplPrivonor impl;
    public final Activity activity;
    public final ConfigWithoutIntegration.Payments payments;
    public final List products;
    public final BillingFlowParams params;
    public final ConfigWithoutIntegration.Common common;
    public final String paymentNonce;
    public final StartStopWatch watch;
    public final AsyncRetryScheduler.Canceller canceller;
    /**
     * Stores the nine references as given, for apply to reuse.
     */
    public LaunchBillingFlowFunction(BillingClientImplPrivonor impl, Activity activity,
            ConfigWithoutIntegration.Payments payments, List products, BillingFlowParams params,
            ConfigWithoutIntegration.Common common, String paymentNonce, StartStopWatch watch,
            AsyncRetryScheduler.Canceller canceller) {
        this.impl = impl;
        this.activity = activity;
        this.payments = payments;
        this.products = products;
        this.params = params;
        this.common = common;
        this.paymentNonce = paymentNonce;
        this.watch = watch;
        this.canceller = canceller;
    }

    /**
     * The input is cast to AuthPayload, so any other argument type throws ClassCastException. The
     * callee's return value is passed back unchanged as Object.
     */
    @Override
    public final Object apply(Object authPayload) {
        return this.impl.createOrderForAuthenticatedState(this.activity,
                this.payments, this.products, this.params, this.common, this.paymentNonce, this.watch,
                this.canceller, (AuthPayload) authPayload);
    }
}
